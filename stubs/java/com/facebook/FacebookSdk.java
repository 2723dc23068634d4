/*
 * Stand-in for the Facebook Android SDK 4.x (a sign-in service and its servers, which can't be
 * reached here): only the members that FacebookManager calls.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static String applicationId = null;

    /** The stand-in has no settings to load. */
    public static void sdkInitialize(Context context) {
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
