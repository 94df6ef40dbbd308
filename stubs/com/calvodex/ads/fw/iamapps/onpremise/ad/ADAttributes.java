package com.calvodex.ads.fw.iamapps.onpremise.ad;

public class ADAttributes {
}
