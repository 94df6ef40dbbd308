package com.calvodex.ads.fw.authentication.twofactor;

public interface ADSSkipTwoFactorConfigInterface {
}
