package com.brivolix.streamhub;

import android.app.Application;

/**
 * Loads the settings before the system starts any screen or the Authenticator's service.
 */
public class StreamHubApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        GeneralSettings.getInstance().load(this);
    }
}
