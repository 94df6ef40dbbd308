package com.calvodex.ads.fw.authentication.twofactor.impl.rsa;

public class RSASDKConnector {
}
