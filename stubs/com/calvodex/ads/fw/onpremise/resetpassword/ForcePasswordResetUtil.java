package com.calvodex.ads.fw.onpremise.resetpassword;

public class ForcePasswordResetUtil {
}
