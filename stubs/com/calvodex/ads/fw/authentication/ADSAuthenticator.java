package com.calvodex.ads.fw.authentication;

public class ADSAuthenticator {
}
