/*
 * Stand-in for the Crashlytics crash-reporting service, which is not served here: it keeps only
 * the members the app calls and logs what it is handed.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void setUserEmail(String email) {
        Log.i(TAG, "setUserEmail " + email);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "setUserIdentifier " + identifier);
    }
}
