package com.calvodex.ads.fw.onpremise.elasticsearch.data;

public class ESRecoveryHandler {
}
