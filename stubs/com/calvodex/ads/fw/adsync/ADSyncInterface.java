package com.calvodex.ads.fw.adsync;

public interface ADSyncInterface {
}
