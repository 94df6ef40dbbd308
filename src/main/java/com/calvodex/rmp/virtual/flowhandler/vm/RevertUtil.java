package com.calvodex.rmp.virtual.flowhandler.vm;

public class RevertUtil {
}
