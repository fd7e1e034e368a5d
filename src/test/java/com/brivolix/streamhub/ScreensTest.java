/*
 * Checks each screen that MainActivity opens, built under Robolectric from the settings the
 * inherited settings field exposes. It covers which activities and URLs the launcher starts, the
 * login screen's colours, links and setup guards, the profile's page and cookies, the partners
 * list and the web page. Link handling is tested by driving each WebView's client directly:
 * onPageFinished, then shouldOverrideUrlLoading for a mailto link, first with no app to take it
 * and then with one. installAppFor registers an ACTION_VIEW handler so that starting an activity
 * for those addresses resolves.
 */
package com.brivolix.streamhub;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;

import com.brivolix.streamhub.auth.LoginWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpCookie;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens as MainActivity starts them: jobs 1, 3, 4, 6 and 7 of shared/JOBS.md.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends StandIn {

    @Test
    public void startOffersTheScreensOfTheShippedSettings() {
        // A fresh launcher has received no result yet, so login is visible and profile hidden.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);

        assertEquals(View.VISIBLE, main.findViewById(R.id.btnLogin).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnProfile).getVisibility());
        main.findViewById(R.id.btnLogin).performClick();
        // Login is started for a result and the other screens without one, so each is read from
        // its own queue.
        assertEquals(LoginActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
        main.findViewById(R.id.btnPartners).performClick();
        assertEquals(PartnersActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        int[] pages = {R.id.btnFaq, R.id.btnTerms, R.id.btnPrivacy};
        // In these settings the three pages point at files bundled in the app's assets.
        String[] urls = {"file:///android_asset/faq.html", "file:///android_asset/terms.html", "file:///android_asset/privacy.html"};
        for (int i = 0; i < pages.length; i++) {
            main.findViewById(pages[i]).performClick();
            Intent page = shadow.getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(urls[i], page.getStringExtra("url"));
        }
    }

    @Test
    public void loginScreenOpensForgotPasswordAndSubscribeAndCloses() {
        // Registering handlers lets the forgot-password and subscribe links resolve; the subscribe
        // address carries the device language as lang.
        installAppFor(Uri.parse(settings.forgotPassword));
        installAppFor(Uri.parse(settings.subscribe + "?lang=" + GeneralSettings.locale));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Button btnLogin = (Button) login.findViewById(R.id.btnLogin);
        // The login button takes its colours from the settings: background #1A237E and white text.
        assertEquals(Color.parseColor("#1A237E"), ((ColorDrawable) btnLogin.getBackground()).getColor());
        assertEquals(Color.WHITE, btnLogin.getCurrentTextColor());

        login.findViewById(R.id.btnForgotPassword).performClick();
        assertEquals(settings.forgotPassword, shadowOf(login).getNextStartedActivity().getDataString());
        login.findViewById(R.id.btnSubscribe).performClick();
        assertEquals(settings.subscribe + "?lang=" + GeneralSettings.locale, shadowOf(login).getNextStartedActivity().getDataString());
        // The subscribe click records a subscription_pressed analytics event, which shows in the
        // log under the Answers tag.
        assertTrue(ShadowLog.getLogsForTag("Answers").get(0).msg.contains("subscription_pressed"));

        login.findViewById(R.id.btnLoginLater).performClick();
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginScreenHidesTheLogoWithoutItsUrlAndStopsSetupWithoutSettings() {
        assertEquals(View.VISIBLE, Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.imgLogo).getVisibility());
        // Without appLogoUrl the logo is hidden.
        settings.appLogoUrl = null;
        assertEquals(View.GONE, Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.imgLogo).getVisibility());
        // With no config at all, setup stops before the login button gets a listener, and building
        // the screen does not throw.
        GeneralSettings.getInstance().config = null;
        assertFalse(Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.btnLogin).hasOnClickListeners());
    }

    @Test
    public void profileShowsItsPageWithTheSessionsCookies() throws Exception {
        final AtomicReference<LoginWrapper.SAResult> result = new AtomicReference<>();
        // Logs in through LoginWrapper directly by post, bypassing the screens, to get a session
        // cookie.
        LoginWrapper.getInstance().initwithURL(settings.paymentURL, "lang=en");
        LoginWrapper.getInstance().login(EMAIL, PASSWORD, "post", new LoginWrapper.LoginCallback() {
            @Override
            public void loginCallback(LoginWrapper.SAResult answer, String error) {
                result.set(answer);
            }
        });
        assertEquals(LoginWrapper.SAResult.SALoginOK, await(result));
        // The first stored cookie is the session the profile page must reuse.
        HttpCookie session = LoginWrapper.getInstance().getCookie().getCookies().get(0);

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("url", settings.profile_url)).setup().get();
        ShadowWebView webView = shadowOf((WebView) profile.findViewById(R.id.webView));

        assertEquals(settings.profile_url, webView.getLastLoadedUrl());
        // The profile copies the session cookie into the WebView's CookieManager under the
        // cookie's domain.
        assertTrue(CookieManager.getInstance().getCookie(session.getDomain()).contains("VPSESSION=" + session.getValue()));
        // Once the page finishes, the cleaner JavaScript is loaded into it, so it becomes the last
        // loaded URL.
        webView.getWebViewClient().onPageFinished(null, settings.profile_url);
        assertEquals(settings.cleanerJavascript_android, webView.getLastLoadedUrl());
        assertMailtoHandedOn(profile, webView);
        // A back key finishes the profile screen.
        profile.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void profileOpensAfterAnSSOLogin() throws Exception {
        // After an SSO login the profile still loads its page.
        settings.vp_sso = url(server) + "/sso/login";
        login(EMAIL, PASSWORD);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("url", settings.profile_url)).setup().get();

        assertEquals(settings.profile_url, shadowOf((WebView) profile.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void partnersListsOneRowPerLogo() {
        PartnersActivity partners = Robolectric.buildActivity(PartnersActivity.class).setup().get();
        RecyclerView list = (RecyclerView) partners.findViewById(R.id.listPartners);

        // Two logos in these settings give two rows, and both are laid out as children.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, list.getChildCount());
        assertNotNull(list.getChildAt(1).findViewById(R.id.imgPartner));
        // The screen's background takes the colour #FAFAFA from the settings.
        assertEquals(Color.parseColor("#FAFAFA"), ((ColorDrawable) partners.findViewById(R.id.background).getBackground()).getColor());
    }

    @Test
    public void webPageLoadsItsUrlAndHandsOnMailto() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", settings.faq)).setup().get();
        ShadowWebView webView = shadowOf((WebView) web.findViewById(R.id.webView));

        assertEquals(settings.faq, webView.getLastLoadedUrl());
        webView.getWebViewClient().onPageFinished(null, settings.faq);
        assertEquals(settings.cleanerJavascript_android, webView.getLastLoadedUrl());
        assertMailtoHandedOn(web, webView);
    }

    /**
     * Shared by the profile and web screens: the client consumes the mailto link both times, and
     * passes it on only when some app can view it.
     */
    private static void assertMailtoHandedOn(Activity activity, ShadowWebView webView) {
        final Uri mailto = Uri.parse("mailto:support@example.com");
        // A hand-built request for the mailto address, shaped like a tap in the main frame.
        WebResourceRequest link = new WebResourceRequest() {
            public Uri getUrl() { return mailto; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        // checkActivities makes startActivity throw for intents no app resolves, so the first call
        // shows the client copes with no mail app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(null, link));
        // Nothing was started, because no app resolved the intent.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With a handler installed, the same link now starts ACTION_VIEW for the address.
        installAppFor(mailto);
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(null, link));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(mailto, mail.getData());
    }

    /**
     * Makes some app on the device handle ACTION_VIEW for that address.
     */
    private static void installAppFor(Uri uri) {
        // Any names do here; resolving the intent only needs a matching entry.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "viewer";
        app.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, uri), app);
    }
}
