package com.calvodex.ads.fw.onpremise.delegation;

public class TechnicianHandler {
}
