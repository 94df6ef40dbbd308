package com.calvodex.ads.fw.authorization;

public class ModuleAuthProvider {
}
