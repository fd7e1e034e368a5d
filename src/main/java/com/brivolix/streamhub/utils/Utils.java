package com.brivolix.streamhub.utils;

import android.content.Context;
import android.os.Bundle;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class Utils {

    /**
     * Records an analytics event; each param is kept as a custom attribute. params may be null.
     */
    public static void logEvent(Context context, String name, Bundle params) {
        CustomEvent event = new CustomEvent(name);
        if (params != null) {
            for (String key : params.keySet()) {
                event.putCustomAttribute(key, String.valueOf(params.get(key)));
            }
        }
        Answers.getInstance().logCustom(event);
    }
}
