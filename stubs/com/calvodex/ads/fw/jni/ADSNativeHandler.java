package com.calvodex.ads.fw.jni;

public class ADSNativeHandler {
}
