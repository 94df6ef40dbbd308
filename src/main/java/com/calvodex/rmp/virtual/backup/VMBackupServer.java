package com.calvodex.rmp.virtual.backup;

public class VMBackupServer {
}
