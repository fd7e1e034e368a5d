/*
 * Lazily created singleton that forwards each call to the ValleyPassSDK instance and copies the
 * SDK's result enums and callback interfaces into types of its own. initwithURL or initSSO must
 * run first, because every other method calls through the valleyPassSDK field, which is null until
 * one of them has run. Callbacks turn SDK enum values into the local ones by constant name. The
 * class also stores the signed-in user as a platform account of type "com.brivolix.valleypass",
 * holding the password, the serialized payment response and a "full_access" token, and removes
 * that account again.
 */
package com.brivolix.streamhub.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.brivolix.valleypass_sso.ValleyPassSDK;
import com.brivolix.valleypass_sso.models.PaymentResponse;
import com.brivolix.valleypass_sso.models.PaymentResponseSSO;

import java.net.CookieStore;

public class LoginWrapper {

    /**
     * Null until the first getInstance call, which creates the one instance that later calls
     * return.
     */
    private static LoginWrapper loginWrapper = null;
    private static final String TAG = LoginWrapper.class.getName();

    /**
     * Set only by initwithURL or initSSO; until then the methods that use it fail.
     */
    private ValleyPassSDK valleyPassSDK;

    public interface TokenCallback {
        void tokenCallback(String token, String error);
    }

    /**
     * The constant names must match those of ValleyPassSDK.SAResult, because the callbacks convert
     * by name with valueOf, which throws IllegalArgumentException for any name missing here.
     */
    public enum SAResult {
        SAUnknown,
        SAWrongEmailOrPassword,
        SAUserRestriction,
        SALoginOK,
        SALogoutOK,
        SALogoutFail,
        SAConcurrency
    }

    public interface LoginCallback {
        void loginCallback(SAResult result, String error);
    }

    /**
     * Mapped from ValleyPassSDK.SAKSResult by name, the same way as SAResult, so the two enums
     * must keep the same names.
     */
    public enum SAKSResult {
        Granted, NoActiveSession, NoSubscription, NoEntitlement, Blocked, TooManyRequests, Error
    }

    public interface GetKSCallback {
        void getKSCallback(SAKSResult result, String newKs, String error);
    }

    public interface LogoutCallback {
        void logoutCallback(SAResult result, String error);
    }

    // Prevent direct access to the LoginWrapper constructor
    private LoginWrapper() {
    }

    public static LoginWrapper getInstance() {
        if (loginWrapper == null) {
            loginWrapper = new LoginWrapper();
            Log.d(TAG, "[LoginWrapper] First initialization.");
        }

        return loginWrapper;
    }

    /**
     * Each call fetches the SDK instance again and repeats its setup, so a later call to
     * initwithURL or initSSO replaces the earlier mode.
     */
    public void initwithURL(String urlWS, String baseParam) {
        this.valleyPassSDK = ValleyPassSDK.getInstance();
        this.valleyPassSDK.initwithURL(urlWS, baseParam);
    }

    public void initSSO(String urlWS, String urlKS, String snappToken) {
        this.valleyPassSDK = ValleyPassSDK.getInstance();
        this.valleyPassSDK.initSSO(urlWS, urlKS, snappToken);
    }

    public boolean isInitialized() {
        return this.valleyPassSDK.isInitialized();
    }

    public Boolean isLoggedIn() {
        return this.valleyPassSDK.isLoggedIn();
    }

    public void logout(final LogoutCallback callback) {

        this.valleyPassSDK.logout(new ValleyPassSDK.LogoutCallback() {
            @Override
            public void logoutCallback(ValleyPassSDK.SAResult result, String message) {
                // Conversion is by name only; for example, the SDK's SALogoutOK becomes the local
                // SALogoutOK, and the message passes through unchanged.
                callback.logoutCallback(SAResult.valueOf(result.name()), message);
            }
        });
    }

    public void login(String username, String password, String loginMethod, final LoginCallback callback) {
        this.valleyPassSDK.login(username, password, loginMethod, new ValleyPassSDK.LoginCallback() {
            @Override
            public void loginCallback(ValleyPassSDK.SAResult result, String error) {
                callback.loginCallback(SAResult.valueOf(result.name()), error);
            }
        });
    }

    /**
     * Returns the token directly instead of through a callback; Authenticator.getAuthToken treats
     * a null or empty result as failure.
     */
    public String loginSyncToken(String username, String password, String loginMethod) {
        return this.valleyPassSDK.loginSyncToken(username, password, loginMethod);
    }

    public PaymentResponse getLastPaymentResponse() {
        return this.valleyPassSDK.getLastPaymentResponse();
    }

    public PaymentResponseSSO getLastPaymentResponseSSO() {
        return this.valleyPassSDK.getLastPaymentResponseSSO();
    }

    public Boolean isSSO() {
        return this.valleyPassSDK.isSSO();
    }

    public void getKS(String entryId, final GetKSCallback callback) {
        this.valleyPassSDK.getKS(entryId, new ValleyPassSDK.GetKSCallback() {
            @Override
            public void getKSCallback(ValleyPassSDK.SAKSResult result, String newKs, String error) {
                callback.getKSCallback(SAKSResult.valueOf(result.name()), newKs, error);
            }
        });
    }

    public CookieStore getCookie() {
        return this.valleyPassSDK.getCookie();
    }

    /**
     * isSSO picks both the class used to serialize the payload and the field that becomes the
     * token: data.jwt for PaymentResponseSSO and authenticationToken for PaymentResponse. An
     * object of the other type fails at the cast after the account has already been added. The
     * account is added before setAuthToken so that the token attaches to an account that exists.
     */
    public void createLocalAccount(Activity activity, String username, String password, Object paymentResponseObject) {
        Account account = new Account(username, "com.brivolix.valleypass");
        AccountManager am = AccountManager.get(activity);
        Bundle userdata = new Bundle();

        if (isSSO()) {
            userdata.putString("paymentResponse", new Gson().toJson(paymentResponseObject, PaymentResponseSSO.class));
            am.addAccountExplicitly(account, password, userdata);
            am.setAuthToken(account, "full_access", ((PaymentResponseSSO)paymentResponseObject).data.jwt);
        } else {
            userdata.putString("paymentResponse", new Gson().toJson(paymentResponseObject, PaymentResponse.class));
            am.addAccountExplicitly(account, password, userdata);
            am.setAuthToken(account, "full_access", ((PaymentResponse)paymentResponseObject).authenticationToken);
        }
    }

    public void removeLocalAccount(Activity activity) {
        AccountManager am = AccountManager.get(activity);
        // Only the first account of this type is removed; any others remain.
        Account[] accounts = am.getAccountsByType("com.brivolix.valleypass");

        if (accounts.length > 0) {
            // removeAccountExplicitly exists only from API 22, so older devices use removeAccount
            // with no callback or handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                am.removeAccountExplicitly(accounts[0]);
            } else {
                am.removeAccount(accounts[0], null, null);
            }
        }
    }
}
