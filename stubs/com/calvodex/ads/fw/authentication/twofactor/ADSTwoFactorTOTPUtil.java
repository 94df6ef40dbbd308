package com.calvodex.ads.fw.authentication.twofactor;

public class ADSTwoFactorTOTPUtil {
}
