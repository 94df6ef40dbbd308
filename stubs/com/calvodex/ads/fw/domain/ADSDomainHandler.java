package com.calvodex.ads.fw.domain;

public class ADSDomainHandler {
}
