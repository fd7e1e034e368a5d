/*
 * Account authenticator that the platform AccountManager calls. addAccount, and getAuthToken when
 * no token can be had, answer with a bundle holding an intent for MainActivity, which carries the
 * authenticator response, the account type and the token type as extras. getAuthToken first looks
 * for a cached token, then sets up the SDK from the app settings and logs in synchronously through
 * LoginWrapper with the account's stored name and password. editProperties, getAuthTokenLabel,
 * updateCredentials and hasFeatures throw UnsupportedOperationException, confirmCredentials
 * returns null, and account removal and finishSession defer to the base class.
 */
package com.brivolix.streamhub.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivolix.streamhub.GeneralSettings;
import com.brivolix.streamhub.MainActivity;

public class Authenticator extends AbstractAccountAuthenticator {
    private static final String TAG = Authenticator.class.getName();
    /**
     * The context passed in at construction, used both to build the MainActivity intents and to
     * get the AccountManager.
     */
    Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        // No account is created here; the bundle returned under KEY_INTENT makes the
        // AccountManager caller start MainActivity, and the response travels in the intent so that
        // screen can report back.
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra("application_id", accountType);
        intent.putExtra("full_access", authTokenType);
        intent.putExtra("is_adding_new_account", true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle resbundle = new Bundle();
        resbundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return resbundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        final AccountManager am = AccountManager.get(mContext);
        // peekAuthToken reads only the cached token; a null or empty result leads to a fresh login
        // below.
        String authToken = am.peekAuthToken(account, authTokenType);
        if (TextUtils.isEmpty(authToken)) {
            GeneralSettings generalSettings = GeneralSettings.getInstance();
            LoginWrapper loginWrapper = LoginWrapper.getInstance();
            // The SDK is set up only when paymentURL is set. If vp_sso is also set, SSO setup is
            // used with paymentURL as its second argument; otherwise URL setup is used with a base
            // parameter of "lang=" plus the locale, such as "lang=en" for locale "en".
            if (generalSettings.config.appSettings.paymentURL != null) {
                if (generalSettings.config.appSettings.vp_sso != null) {
                    loginWrapper.initSSO(generalSettings.config.appSettings.vp_sso, generalSettings.config.appSettings.paymentURL, " YOUR_APP_ID");
                } else {
                    loginWrapper.initwithURL(generalSettings.config.appSettings.paymentURL, "lang=" + GeneralSettings.locale);
                }
            }
            // This line runs even when paymentURL is null, in which case it depends on the shared
            // LoginWrapper having been set up earlier. The password is the one stored with the
            // account in the AccountManager.
            authToken = loginWrapper.loginSyncToken(account.name, am.getPassword(account), generalSettings.loginMethod);
        }
        // A token that is not empty, whether cached or new, is returned with the account name and
        // type.
        if (!TextUtils.isEmpty(authToken)) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }
        // No token available: hand back an intent that opens the login screen.
        final Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        // This intent differs from the one built in addAccount in two ways: it takes its type from
        // account.type and it has no is_adding_new_account extra.
        intent.putExtra("application_id", account.type);
        intent.putExtra("full_access", authTokenType);
        Bundle resbundle = new Bundle();
        resbundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return resbundle;
    }

    @Override
    public String getAuthTokenLabel(String s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String s, Bundle bundle) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
        return super.getAccountRemovalAllowed(response, account);
    }

    @Override
    public Bundle finishSession(AccountAuthenticatorResponse response, String accountType, Bundle sessionBundle) throws NetworkErrorException {
        return super.finishSession(response, accountType, sessionBundle);
    }
}
