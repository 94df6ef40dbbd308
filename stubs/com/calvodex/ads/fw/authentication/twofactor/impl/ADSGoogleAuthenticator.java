package com.calvodex.ads.fw.authentication.twofactor.impl;

public class ADSGoogleAuthenticator {
}
