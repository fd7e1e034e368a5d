/*
 * Builds the launcher from the loaded settings and tracks login state from the results of the
 * screens it starts. onCreate styles the action bar and wires the login, profile, partners and
 * three web-page buttons. When the intent carries an account-authenticator response on first
 * creation, it also starts the login at once. onActivityResult sets loggedIn from the SALoginOK or
 * SALogoutOK result codes and swaps the login and profile buttons. In the authenticator case it
 * answers that response, with the first account's name, type and cached full_access token or with
 * a cancel error, and then finishes.
 */
package com.brivolix.streamhub;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.brivolix.streamhub.auth.LoginWrapper;

/**
 * The launcher: opens the login (the profile once logged in), the partners and the web pages that
 * the settings name. Started by the Authenticator to add an account, it opens the login at once
 * and hands the new account back to the account manager.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getName();
    /**
     * The two request codes let onActivityResult tell a login return, which may answer the
     * authenticator, from a profile return.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_PROFILE = 2;

    private GeneralSettings generalSettings;
    private AccountAuthenticatorResponse authenticatorResponse;
    /**
     * Starts false on each creation; only onActivityResult changes it, from the result codes of
     * the login and profile screens.
     */
    private boolean loggedIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        generalSettings = GeneralSettings.getInstance();
        // generalSettings.config must already be loaded, which StreamHubApplication.onCreate does
        // before any screen starts; a null config would throw here.
        generalSettings.processStyle(this, generalSettings.config.styles, false, true, true);

        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, LoginActivity.class), REQUEST_LOGIN);
            }
        });
        findViewById(R.id.btnProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, ProfileActivity.class)
                        .putExtra("url", generalSettings.config.appSettings.profile_url), REQUEST_PROFILE);
            }
        });
        findViewById(R.id.btnPartners).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PartnersActivity.class));
            }
        });
        openWebPage(R.id.btnFaq, generalSettings.config.appSettings.faq);
        openWebPage(R.id.btnTerms, generalSettings.config.appSettings.termsAndCondition);
        openWebPage(R.id.btnPrivacy, generalSettings.config.appSettings.privacyPolicy);

        authenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        // savedInstanceState is null only on first creation, so a recreated activity does not
        // start a second login for the same response.
        if (authenticatorResponse != null && savedInstanceState == null) {
            startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
        }
    }

    /**
     * Each listener captures its own url, so the three buttons open different pages; a null url is
     * passed on as a null extra.
     */
    private void openWebPage(int buttonId, final String url) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, WebActivity.class).putExtra("url", url));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes are the hashCode of the SAResult constants, the values the login and
        // profile screens set. An enum's hashCode is only stable within one process. Any other
        // code, such as a cancel, leaves loggedIn as it was.
        if (resultCode == LoginWrapper.SAResult.SALoginOK.hashCode()) {
            loggedIn = true;
        } else if (resultCode == LoginWrapper.SAResult.SALogoutOK.hashCode()) {
            loggedIn = false;
        }
        findViewById(R.id.btnLogin).setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnProfile).setVisibility(loggedIn ? View.VISIBLE : View.GONE);

        // Only a login started for the authenticator answers it; a profile result leaves the
        // response open.
        if (authenticatorResponse != null && requestCode == REQUEST_LOGIN) {
            Account[] accounts = AccountManager.get(this).getAccountsByType("com.brivolix.valleypass");
            // The first account of the type is handed back. peekAuthToken gives null when no
            // full_access token is cached for it.
            if (loggedIn && accounts.length > 0) {
                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, accounts[0].name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, accounts[0].type);
                result.putString(AccountManager.KEY_AUTHTOKEN, AccountManager.get(this).peekAuthToken(accounts[0], "full_access"));
                authenticatorResponse.onResult(result);
            } else {
                authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "Login cancelled");
            }
            // Finishes in both branches, so the account manager's caller always gets control back.
            finish();
        }
    }
}
