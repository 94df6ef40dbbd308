/*
 * Operations a Mailbox tracks by identifier and can stop on unlicensing or schedule deletion.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

public interface MailboxOperationThread {
    public String getModifiedMailboxId();
    public String getModifiedIdentifier();
    public void terminateDueToUnlicensing();
    public void terminateDueToBackupScheduleDeletion();

}
