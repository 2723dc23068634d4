/*
 * Stand-in for the OpenUDID library, which the registries do not serve: a random id of 16 hex
 * digits, made once and kept in the app's SharedPreferences.
 */
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class OpenUDID_manager {

	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";

	private static String sOpenUDID = null;
	private static boolean sInitialized = false;

	public static void sync(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		sOpenUDID = prefs.getString(PREF_KEY, null);
		if (sOpenUDID == null)
		{
			sOpenUDID = String.format("%016x", new SecureRandom().nextLong());
			prefs.edit().putString(PREF_KEY, sOpenUDID).apply();
		}
		sInitialized = true;
	}

	public static boolean isInitialized()
	{
		return sInitialized;
	}

	public static String getOpenUDID()
	{
		return sOpenUDID;
	}
}
