package com.brivolix.streamhub.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system's account manager the Authenticator for accounts of type
 * com.brivolix.valleypass.
 */
public class AuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new Authenticator(this).getIBinder();
    }
}
