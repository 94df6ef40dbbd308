/*
 * Exception that carries a message plus stack-trace text supplied from native code, and a check
 * for whether a SharePoint error message still lets work continue.
 */
package com.calvodex.rmp.sharepoint;

import com.calvodex.rmp.common.i18n.ResourceBundleMgr;

import java.util.ResourceBundle;

public class NativeException extends Exception
{
    String nativeStackTrace;

    public NativeException(String message, String nativeStackTrace)
    {
        super(message);
        this.nativeStackTrace = nativeStackTrace;
    }

    @Override
    public String toString()
    {
        return getMessage() + "\n\n" + nativeStackTrace + "\n\n";
    }

    /**
     * Returns false only on an exact, case-sensitive match with the localized site-unlicensed
     * text. A null message throws NullPointerException.
     */
    public static boolean isContinuableSPException(String message)
    {
        ResourceBundle bundle = ResourceBundleMgr.getInstance().getBundle();

        if(message.equals(bundle.getString("rmp.sharepoint.backup.site_unlicensed_msg")))
        {
            return false;
        }

        return true;
    }
}
