/*
 * Lists ten environment constants whose ordinals follow declaration order.
 */
package com.calvodex.rmp.licensing;

public enum Environment {
    virtual, windows_server, office365, sharepoint, onedrive, admp_rmp, exporttopst, azure, gsuite_user, workdrive
}
