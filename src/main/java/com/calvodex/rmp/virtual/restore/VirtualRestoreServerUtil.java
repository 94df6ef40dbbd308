package com.calvodex.rmp.virtual.restore;

public class VirtualRestoreServerUtil {
}
