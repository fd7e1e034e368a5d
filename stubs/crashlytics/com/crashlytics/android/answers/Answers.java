/*
 * Stand-in for the Answers analytics service, which is not served here: it keeps only the members
 * the app calls and logs each event it is handed.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers answers = new Answers();

    public static Answers getInstance() {
        return answers;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, "logCustom " + event);
    }
}
