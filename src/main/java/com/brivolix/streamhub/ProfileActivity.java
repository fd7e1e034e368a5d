/*
 * Displays the web page named by the intent's "url" extra, carrying the login session into the
 * WebView. It copies the cookies from LoginWrapper's cookie store into the WebView's CookieManager
 * before loading. A progress dialog shows until a page finishes. The WebView is hidden during
 * navigation and reappears 500 ms after a page finishes, after the optional cleanup JavaScript is
 * loaded. The menu offers logout, which runs asynchronously through the wrapper and on success
 * removes the local account and finishes with a result code. The back key and the home button walk
 * web history before closing.
 */
package com.brivolix.streamhub;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.brivolix.streamhub.auth.LoginWrapper;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.List;

public class ProfileActivity extends AppCompatActivity {
    private static String TAG = ProfileActivity.class.getName();

    private WebView webView;
    private GeneralSettings generalSettings;
    private ProgressDialog progressDialog;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // An indeterminate dialog opens before any setup, and onPageFinished dismisses it.
        dialog = ProgressDialog.show(this, "", getString(R.string.wait), true);

        generalSettings = GeneralSettings.getInstance();
        generalSettings.processStyle(this, generalSettings.config.styles, true, true, true);

        String url = getIntent().getStringExtra("url");

        CookieStore mcCookieStore = LoginWrapper.getInstance().getCookie();
        List<HttpCookie> mcCookies = mcCookieStore.getCookies();

        //pass on cookies to webview
        CookieManager cookieManager = CookieManager.getInstance();
        for (HttpCookie cookie : mcCookies) {
            // Only the name, value and domain are copied; the path, expiry and secure flags are
            // dropped. For example, a cookie sid=abc for domain D becomes "sid=abc; Domain=D", set
            // for D.
            String mcCookieStr = cookie.getName() + "=" + cookie.getValue() + "; Domain=" + cookie.getDomain();
            cookieManager.setCookie(cookie.getDomain(), mcCookieStr);
        }

        webView = (WebView) findViewById(R.id.webView);

        // The view stays hidden until the delayed reveal in onPageFinished.
        webView.setVisibility(View.INVISIBLE);

        // JavaScript must be on for the page itself and for the cleaner string passed to loadUrl
        // after each page finishes.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (generalSettings.config.appSettings.cleanerJavascript_android != null) {
                    webView.loadUrl(generalSettings.config.appSettings.cleanerJavascript_android);
                }
                Handler handler = new Handler();
                // The Handler is created in a main-thread callback, so the reveal runs on the UI
                // thread 500 ms later.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.setVisibility(View.VISIBLE);
                    }
                }, 500);
                dialog.dismiss();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                // mailto links go to an external app when one can handle them, and returning true
                // stops the WebView loading them. Any other link hides the view and returns false
                // so the WebView loads it.
                if (url.contains("mailto:")){
                    Intent launchEmailActivity = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    if (launchEmailActivity.resolveActivity(getPackageManager()) != null) {
                        startActivity(launchEmailActivity);
                    }
                    return true;
                }

                // Hiding the view before an in-page navigation keeps a half-loaded page out of
                // sight. Returning false lets the WebView load the link, and onPageFinished shows
                // it again.
                webView.setVisibility(View.INVISIBLE);
                return false;
            }
        });

        webView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_logout, menu);
        // Each menu title is recolored with a span covering its full length. For example, a
        // six-letter title gets a span from 0 to 6 in actionBarButtonColor.
        for(int i = 0; i < menu.size(); i++) {
            MenuItem menuItem =  menu.getItem(i);
            SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
            spanString.setSpan(new ForegroundColorSpan(generalSettings.actionBarButtonColor), 0 , spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            menuItem.setTitle(spanString);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home behaves like the back key: it steps back in web history first.
        if (id == android.R.id.home) {
            backHistoryOrClose();
            return true;
        }

        if (id == R.id.logout_menu_item) {
            logout();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Logout the user
     */
    private void logout() {
        // runOnUiThread dismisses this indicator whichever thread the wrapper calls back on.
        generalSettings.showLoading(this, getString(R.string.waiting_logout));
        final LoginWrapper loginWrapper = LoginWrapper.getInstance();
        loginWrapper.logout(new LoginWrapper.LogoutCallback() {
            @Override
            public void logoutCallback(final LoginWrapper.SAResult result, final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        generalSettings.dismissLoading(ProfileActivity.this);

                        // Only a confirmed logout removes the local account and closes the screen
                        // with the same hashCode-style result code that the login screen uses; any
                        // other result keeps the user on the page with an alert.
                        if (result.equals(LoginWrapper.SAResult.SALogoutOK)) {
                            loginWrapper.removeLocalAccount(ProfileActivity.this);
                            setResult(LoginWrapper.SAResult.SALogoutOK.hashCode());
                            finish();
                        } else {
                            generalSettings.showAlert(ProfileActivity.this, getString(R.string.logout_title), getString(R.string.logout_error) + ":\n" + message);
                        }
                    }
                });
            }
        });
        // The analytics event is logged when logout is requested, before the result is known.
        Answers.getInstance().logCustom(new CustomEvent("Logout"));
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down of Back is handled; returning true stops the default finish so history
        // can be walked first.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_BACK)) {
            backHistoryOrClose();
            return (true);
        }

        return (super.onKeyDown(keyCode, event));
    }

    private void backHistoryOrClose() {
        // The view is hidden while going back, and onPageFinished reveals it again. When there is
        // no history left, the activity closes.
        if (webView.canGoBack()) {
            this.webView.setVisibility(View.INVISIBLE);
            this.webView.goBack();
        } else {
            this.finish();
        }
    }
}
