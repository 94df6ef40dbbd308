package com.calvodex.rmp.office365.backup;

public class O365BackupUtil {
}
