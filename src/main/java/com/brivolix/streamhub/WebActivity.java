/*
 * Shows the page whose address arrives in the "url" intent extra, in a WebView with JavaScript
 * turned on, after applying the configured style to the activity. A progress dialog covers the
 * first load, and the WebView stays hidden until a page finishes; then the optional cleanup script
 * from the app settings is loaded, the view is revealed 500 ms later and the dialog is dismissed.
 * Each navigation the WebView handles itself hides it again, so the same finish path reveals every
 * page, while mailto links go to an outside app. The back key and the home item step back through
 * the WebView history and close the activity when no history is left.
 */
package com.brivolix.streamhub;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends AppCompatActivity {

    private static String TAG = WebActivity.class.getName();

    private WebView webView;
    private ProgressDialog dialog;

    private GeneralSettings generalSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        // The dialog is indeterminate and is dismissed only in onPageFinished, so it stays up
        // until the first page ends.
        dialog = ProgressDialog.show(this, "", getString(R.string.wait), true);

        generalSettings = GeneralSettings.getInstance();
        // The GeneralSettings singleton must already hold a config, because config.styles is read
        // here and config.appSettings is read later in onPageFinished.
        generalSettings.processStyle(this, generalSettings.config.styles, true, true, true);

        Intent intent = getIntent();
        final String url = intent.getStringExtra("url");

        webView = (WebView) findViewById(R.id.webView);
        // The view stays hidden from the start so a half-loaded page is never shown;
        // onPageFinished makes it visible.
        webView.setVisibility(View.INVISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String uri)
            {
                // The script string goes to loadUrl as it is, so it runs on the current page only
                // when it is written as a javascript: URL.
                if (generalSettings.config.appSettings.cleanerJavascript_android != null) {
                    webView.loadUrl(generalSettings.config.appSettings.cleanerJavascript_android);
                }

                // Reveal the page after a short delay.
                new  Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.setVisibility(View.VISIBLE);
                    }
                }, 500);
                // The dialog is dismissed at once, before the delayed reveal, so for about 500 ms
                // neither the dialog nor the page is visible.
                dialog.dismiss();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                Uri myUri = request.getUrl();

                // Any URL containing "mailto:" goes to an external app when one can handle it.
                // Returning true stops the WebView from loading it itself.
                if (myUri.toString().contains("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, myUri);
                    // When no app can handle the mail link it is dropped, and true is still
                    // returned, so the WebView never loads it either.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    return true;
                }

                // The view is hidden before the new page loads here, and onPageFinished shows it
                // again once that page ends.
                webView.setVisibility(View.INVISIBLE);

                return false;
            }
        });

        webView.loadUrl(url);
    }

    /**
     * Wraps the code in a function that is called at once and runs it through a javascript: URL;
     * for example, "x()" becomes "javascript:(function(){ x() })()".
     */
    private void runJavascript(String javascript) {
        webView.loadUrl("javascript:(function(){ "
                + javascript
                +" })()");
    }

    /**
     * The class name is spliced into the script between single quotes, and the first matching
     * element's innerHTML is wrapped in html tags and assigned to document.innerHTML.
     */
    private void showElement(String myClass) {
        webView.loadUrl("javascript: " +
                "document.innerHTML = '<html>'+document.getElementsByClassName('"+myClass+"')[0].innerHTML+'</html>'");
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                backHistoryOrClose();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the down action of Back is consumed here; every other key, and the up action, fall
        // through to the superclass.
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    backHistoryOrClose();
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shared by the home item and the back key, so both navigate the same way.
     */
    private void backHistoryOrClose() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }
}
