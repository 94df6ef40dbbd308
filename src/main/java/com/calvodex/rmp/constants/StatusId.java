/*
 * Lists status codes, each carrying a long value in steps of 0x100, and maps error-message text to
 * one of them. Some steps are skipped, such as 0x600 and 0x1800 to 0x1b00.
 * getStatusIdFromErrorMessage returns the raw long rather than the enum constant, and no constant
 * has the value 0.
 */
package com.calvodex.rmp.constants;

public enum StatusId
{
    InitiatingBackup(0x100L),
    ConnectingDC(0x200L),
    SearchingObjectChanges(0x300L),
    NoObjectsFound(0x400L),
    PreparingData(0x500L),
    ReadyToRollback(0x700L),
    DomainStatus(0x800L),
    BackedUpObjects(0x900L),
    RecoveredObjects(0xa00L),
    InitiatingRollback(0xb00L),
    InitiatingRestore(0xc00L),
    AccessDeniedCredentials(0xd00L),
    InvalidCredentials(0xe00L),
    AuthenticationProblem(0xf00L),
    ServerNotOperational(0x1000L),
    ApplicationRestared(0x1100L),
    BackingUpLinkedAttributes(0x1200L),
    VerifyingBackLinkAttributes(0x1300L),
    AccessDenied(0x1400L),
    RollBackBackupDeleted(0x1500L),
    InitiateBackupRetention(0x1600L),
    RetentionComplete(0x1700L),
    BackingUpGPOLinkedAttributes(0x1c00L),
    DomainFuncLevelNotSupported(0x1d00L),
    NoFreeSpace(0x1e00L),
    RepoNotConnected(0x1f00L),
    ESDataDumpFailed(0x2000L);
    
    /**
     * The field is public and not final, so any code can reassign a constant's value at runtime.
     */
    public long value;

    private StatusId(final long value)
    {
        this.value = value;
    }


    /**
     * This is a method to fetch StatusID from Error Message
     */
    /* Returns required STATUSID if the error message passed contains one of the known error keys, 0 otherwise */
    public static long getStatusIdFromErrorMessage(final String errorMsg) {
        try
        {
            // Keys are checked in this order and the first substring found wins. Two different
            // keys both give AccessDeniedCredentials: for example, "x no_read_permission" returns
            // 0xd00, which is 3328.
            if(errorMsg.contains("invalid_user_pwd"))
            {
              return (InvalidCredentials.value);
            }

            else if(errorMsg.contains("user/system.no_adminprivilege"))
            {
              return (AccessDeniedCredentials.value);
            }

            else if(errorMsg.contains("no_read_permission"))
            {
              return (AccessDeniedCredentials.value);
            }
            else if(errorMsg.contains("given_servers_not_opertional"))
            {
              return (ServerNotOperational.value);
            }
            else return (0);
        }
        catch(Exception ex)
        {
            return (0);
        }
    }
}
