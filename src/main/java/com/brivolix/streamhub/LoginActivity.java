/*
 * Shows a login screen styled from the shared GeneralSettings config and signs the user in through
 * the LoginWrapper singleton. onCreate styles the views, sizes the logo, and wires the controls.
 * Both the login button and the password field's done, next or enter action feed performLogin.
 * performLogin validates the input locally and can configure the wrapper for SSO or a payment URL.
 * It then starts an asynchronous login whose callback either creates a local account and finishes
 * with a result code, or shows an alert. Without a config or appSettings, onCreate stops after the
 * "later" button, so the controls after it keep their layout defaults.
 */
package com.brivolix.streamhub;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.crashlytics.android.Crashlytics;
import com.brivolix.streamhub.auth.LoginWrapper;
import com.brivolix.streamhub.utils.Utils;

public class LoginActivity extends AppCompatActivity {
    private static String TAG = LoginActivity.class.getName();

    private LoginWrapper loginWrapper;
    private ProgressDialog progressDialog;
    private GeneralSettings generalSettings;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        generalSettings = GeneralSettings.getInstance();
        // Passes null styles when no config is loaded, instead of dereferencing it; later code
        // repeats the null checks before reading appSettings.
        generalSettings.processStyle(this, generalSettings.config != null ? generalSettings.config.styles : null, false, false, false);

        getSupportActionBar().hide();

        generalSettings.applyStyle(this, findViewById(R.id.backgroundLogin), "LoginBackgroundColor");

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The logo height is half the screen width in pixels, and its width wraps its content. For
        // example, a 1080 px wide display gives a logo 540 px tall.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, size.x / 2);
        params.gravity = Gravity.CENTER_HORIZONTAL;

        ImageView imgLogoView = (ImageView) findViewById(R.id.imgLogo);
        imgLogoView.setLayoutParams(params);

        final EditText txtEmail = (EditText) findViewById(R.id.txtEmail);
        generalSettings.applyStyle(this, txtEmail, "LoginEditText");

        final EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
        generalSettings.applyStyle(this, txtPassword, "LoginEditText");
        txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // IME_NULL covers a hardware Enter key, so Enter, Done and Next all submit.
                // Returning true consumes the action; any other action returns false and falls
                // through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_NEXT) {
                    performLogin(txtEmail.getText().toString(), txtPassword.getText().toString());
                    hideKeybord();
                    return true;
                }

                return false;
            }
        });

        TextView lblEmail = (TextView) findViewById(R.id.lblEmail);
        generalSettings.applyStyle(this, lblEmail, "LoginLabel");

        TextView lblPassword = (TextView) findViewById(R.id.lblPassword);
        generalSettings.applyStyle(this, lblPassword, "LoginLabel");

        Button btnLoginLater = (Button) findViewById(R.id.btnLoginLater);
        generalSettings.applyStyle(this, btnLoginLater, "LoginButton");
        btnLoginLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing without logging in sets no result, so the caller sees the activity's
                // default result.
                finish();
                hideKeybord();
            }
        });

        // These early returns skip the forgot-password, login, subscribe and logo setup below,
        // leaving those views with no listeners and their layout visibility.
        if (generalSettings.config == null) {
            return;
        }

        if (generalSettings.config.appSettings == null) {
            return;
        }

        Button btnForgotPassword = (Button) findViewById(R.id.btnForgotPassword);
        // The forgot-password value is opened as a URI in an external viewer. The resolveActivity
        // check avoids an ActivityNotFoundException when no app can handle it, in which case the
        // tap only hides the keyboard.
        if (generalSettings.config.appSettings.forgotPassword != null) {
            generalSettings.applyStyle(this, btnForgotPassword, "LoginButton");
            btnForgotPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is read when the button is clicked, so it reflects the config at
                    // that moment.
                    String url = generalSettings.config.appSettings.forgotPassword;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    hideKeybord();
                }
            });
        } else {
            btnForgotPassword.setVisibility(View.GONE);
        }

        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        generalSettings.applyStyle(this, btnLogin, "LoginButtonBig");
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performLogin(txtEmail.getText().toString(), txtPassword.getText().toString());
                hideKeybord();
            }
        });

        Button btnSubscribe = (Button) findViewById(R.id.btnSubscribe);

        if (generalSettings.config.appSettings.subscribe != null) {
            generalSettings.applyStyle(this, btnSubscribe, "SubscribeButtonBig");
            btnSubscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = generalSettings.config.appSettings.subscribe;
                    // Appends the locale as a query parameter. For example, a base URL B with
                    // locale "en" becomes B + "?lang=en".
                    url += "?lang=" + GeneralSettings.locale;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    hideKeybord();
                    // The analytics event is logged even when no app could open the URL.
                    Utils.logEvent(LoginActivity.this, "subscription_pressed", null);
                }
            });
        } else {
            btnSubscribe.setVisibility(View.GONE);
        }

        if (generalSettings.config.appSettings.appLogoUrl != null) {
            // The remote logo fades in over 1000 ms.
            Glide.with(this)
                    .load(generalSettings.config.appSettings.appLogoUrl)
                    .transition(DrawableTransitionOptions.withCrossFade(1000))
                    .into(imgLogoView);
        } else {
            findViewById(R.id.imgLogo).setVisibility(View.GONE);
        }

    }

    /**
     * Perform login
     * @param email
     * @param password
     */
    private void performLogin(final String email, final String password) {

        // Input is checked in a fixed order: email, then password, then config. Only the first two
        // failures tell the user.
        if (!isValidEmail(email)) {
            Toast.makeText(this, getString(R.string.miss_email), Toast.LENGTH_SHORT).show();
            return;
        }

        // Only an empty password is rejected; a password of spaces passes.
        if (password.length() <= 0) {
            Toast.makeText(this, getString(R.string.miss_password), Toast.LENGTH_SHORT).show();
            return;
        }

        // These returns give no feedback, but they come before showLoading, so no loading
        // indicator is left on screen.
        if (generalSettings == null) {
            return;
        }
        if (generalSettings.config == null) {
            return;
        }
        if (generalSettings.config.appSettings == null) {
            return;
        }

        // This loading indicator is dismissed in both branches of the login callback.
        generalSettings.showLoading(this, getString(R.string.waiting_login));

        loginWrapper = LoginWrapper.getInstance();
        // Without a paymentURL the wrapper is used with whatever state it already holds. When
        // vp_sso is set it takes precedence over the plain URL setup.
        if (generalSettings.config.appSettings.paymentURL != null) {
            if (generalSettings.config.appSettings.vp_sso != null) {
                loginWrapper.initSSO(generalSettings.config.appSettings.vp_sso, generalSettings.config.appSettings.paymentURL, "YOUR_SSO_API_KEY");
            } else {
                // The locale goes in as "lang=" plus the locale, with no leading '?', unlike the
                // subscribe link.
                loginWrapper.initwithURL(generalSettings.config.appSettings.paymentURL, "lang=" + GeneralSettings.locale);
            }


        }
        loginWrapper.login(email, password, generalSettings.loginMethod, new LoginWrapper.LoginCallback() {
            @Override
            public void loginCallback(LoginWrapper.SAResult result, String message) {
                // On success the crash reporter is tagged with the email as both user email and
                // identifier. Loading is dismissed before the activity finishes.
                if (result.equals(LoginWrapper.SAResult.SALoginOK)) {
                    Crashlytics.setUserEmail(email);
                    Crashlytics.setUserIdentifier(email);
                    generalSettings.dismissLoading(LoginActivity.this);
                    // The payment data stored with the account depends on whether the wrapper is
                    // in SSO mode.
                    createLocalAccount(email, password, loginWrapper.isSSO() ? loginWrapper.getLastPaymentResponseSSO() : loginWrapper.getLastPaymentResponse());
                    // The result code is the enum constant's hashCode, so the caller must compare
                    // it with the same expression rather than a fixed number.
                    setResult(LoginWrapper.SAResult.SALoginOK.hashCode());
                    finish();
                } else {
                    // On failure, the server message is logged as the "Error" parameter and shown
                    // in an alert; the activity stays open for another try.
                    Bundle params = new Bundle();
                    params.putString("Error", message);
                    Utils.logEvent(LoginActivity.this, "login_failed", params);
                    generalSettings.dismissLoading(LoginActivity.this);
                    generalSettings.showAlert(LoginActivity.this, getString(R.string.login_error_title), message);
                }
            }
        });
    }

    /**
     * Create local account for the user
     * @param email
     * @param password
     * @param paymentData
     */
    private void createLocalAccount(String email, String password, Object paymentData) {
        // The activity is passed as the context in which the wrapper stores the account.
        loginWrapper.createLocalAccount(
                LoginActivity.this,
                email,
                password,
                paymentData
        );
    }

    /**
     * Checks if email is a valid email and returns true if this is the case
     * @param target
     * @return
     */
    public final static boolean isValidEmail(CharSequence target) {
        // TextUtils.isEmpty rejects null and "" before the pattern runs. matches() needs the whole
        // string to fit the pattern, so an email with a trailing space fails.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Hide keyboard
     */
    public void hideKeybord() {
        InputMethodManager inputManager =
                (InputMethodManager) this.
                        getSystemService(Context.INPUT_METHOD_SERVICE);

        // With no focused view there is no window token to hide against, so nothing happens.
        if (inputManager != null && this.getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(
                    this.getCurrentFocus().getWindowToken(), 0);
        }
    }
}
