package com.calvodex.rmp.virtual.configuration;

public class LicenseHandler {
}
