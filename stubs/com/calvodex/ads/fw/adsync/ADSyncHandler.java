package com.calvodex.ads.fw.adsync;

public class ADSyncHandler {
}
