/*
 * Declares native routines that fill Organization trees, server lists and RecipientEnumerator
 * callbacks. The static block loads the library and calls initializeJNIIDs with no error handling,
 * so any failure there stops the class from initializing.
 */
package com.calvodex.rmp.jni;

import com.calvodex.rmp.office365.NativeException;
import com.calvodex.rmp.office365.RecipientEnumerator;
import com.calvodex.rmp.office365.configuration.Organization;

import java.util.Properties;

/**
 * Unmanaged Code
 */
public class ExchangeUnmanagedNative {

	static
	{
		System.loadLibrary("ExchangeUnmanagedNative");
		initializeJNIIDs();
	}
	private native static void initializeJNIIDs();
	public native static String getGC(boolean isDomain);
	public native static boolean getOrganizations(Properties orgProp, Organization root);
	public native static boolean getExchangeServers(Properties serProp, Organization root, String dName) throws NativeException;
	public native static void getMailEnabledUsers(Properties orgProp, RecipientEnumerator iTestCallBack) throws NativeException;
}
