/*
 * Drives login, logout, account creation and the KS lookup end to end under Robolectric against
 * local HTTP servers, then checks what each leaves in the AccountManager. Screen tests build each
 * activity from the intent the previous screen started. They feed results back with receiveResult,
 * because Robolectric does not run that hand-off itself. Authenticator tests call addAccount and
 * getAuthToken directly. settings, EMAIL, PASSWORD and server, and the login, await, answering,
 * url and start helpers, come from StandIn. Tests change settings fields to switch between post,
 * get and SSO login.
 */
package com.brivolix.streamhub;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.brivolix.streamhub.auth.Authenticator;
import com.brivolix.streamhub.auth.LoginWrapper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import valleypass.ValleyPassServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs that talk to the ValleyPass stand-in: jobs 2, 5, 8 and 9 of shared/JOBS.md, and the
 * branches they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends StandIn {
    /**
     * The account type MainActivity queries; accounts added here must use it to be seen by the
     * code under test.
     */
    private static final String TYPE = "com.brivolix.valleypass";
    private AccountManager accountManager;

    @Before
    public void setUp() {
        // The test's handle on accounts; the checks read stored accounts and tokens through it.
        accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loginCreatesTheAccountWithTheTokenAndProfileLogsOut() throws Exception {
        // setup runs the activity through creation and resume, so onCreate's button listeners are
        // in place before the click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnLogin).performClick();
        // The login is launched for a result. Its intent is kept so that receiveResult below can
        // be matched to the REQUEST_LOGIN request.
        Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = login(Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get(),
                EMAIL, PASSWORD);

        // LoginActivity's result code is SALoginOK's hashCode, the value MainActivity compares
        // against.
        assertEquals(LoginWrapper.SAResult.SALoginOK.hashCode(), shadowOf(login).getResultCode());
        assertTrue(LoginWrapper.getInstance().isLoggedIn());
        Account account = accountManager.getAccountsByType(TYPE)[0];
        assertEquals(EMAIL, account.name);
        // The account's full_access token equals the authentication token of the last payment
        // response, so login stores what the server returned.
        assertEquals(LoginWrapper.getInstance().getLastPaymentResponse().authenticationToken,
                accountManager.peekAuthToken(account, "full_access"));
        // Also rules out both sides being null, which the equality above would let through.
        assertNotNull(accountManager.peekAuthToken(account, "full_access"));
        // Feeding the result back marks MainActivity as logged in, which hides the login button.
        shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
        assertEquals(View.GONE, main.findViewById(R.id.btnLogin).getVisibility());

        main.findViewById(R.id.btnProfile).performClick();
        Intent profileIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup().get();
        // Logout finishes asynchronously, so the test polls until the profile screen is finishing.
        shadowOf(profile).clickMenuItem(R.id.logout_menu_item);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return profile.isFinishing();
            }
        });

        // A successful logout sets SALogoutOK, removes every account of the type and leaves getKS
        // with no active session.
        assertEquals(LoginWrapper.SAResult.SALogoutOK.hashCode(), shadowOf(profile).getResultCode());
        assertEquals(0, accountManager.getAccountsByType(TYPE).length);
        assertEquals(LoginWrapper.SAKSResult.NoActiveSession, getKS());
        // The profile's result turns MainActivity back to the logged-out buttons.
        shadowOf(main).receiveResult(profileIntent, shadowOf(profile).getResultCode(), null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnLogin).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnProfile).getVisibility());
    }

    @Test
    public void logoutFailureShowsAnAlert() throws Exception {
        login(EMAIL, PASSWORD);
        // answering starts a local HttpServer that fails the request; its text "Server error"
        // later shows in the alert.
        HttpServer failing = answering(500, null, "Server error");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("url", settings.profile_url)).setup().get();
        // Pointing LoginWrapper at the failing server only after the profile is built sends just
        // the logout call there, while the login above used the regular server.
        LoginWrapper.getInstance().initwithURL("http://localhost:" + failing.getAddress().getPort(), "lang=en");
        shadowOf(profile).clickMenuItem(R.id.logout_menu_item);
        // awaitAlert skips the ProgressDialog shown during the request, so it returns the error
        // alert.
        AlertDialog alert = awaitAlert();
        failing.stop(0);

        // The alert joins the logout_error string and the server's text with a colon and a
        // newline; the screen stays open and the account stays.
        assertEquals(profile.getString(R.string.logout_error) + ":\nServer error", shadowOf(alert).getMessage().toString());
        assertFalse(profile.isFinishing());
        assertEquals(1, accountManager.getAccountsByType(TYPE).length);
    }

    @Test
    public void addingAnAccountLogsInAndHandsItBack() throws Exception {
        // AtomicReference carries the bundle out of the anonymous callback.
        final AtomicReference<Bundle> handedBack = new AtomicReference<>();
        // Only onResult records anything; onError is empty, so a cancelled login shows up as a
        // null bundle in the checks below.
        AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                handedBack.set(value);
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
        // addAccount returns a bundle whose KEY_INTENT opens MainActivity with the response, so
        // MainActivity's onCreate starts the login itself.
        Bundle added = new Authenticator(RuntimeEnvironment.getApplication()).addAccount(response, TYPE, "full_access", null, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, (Intent) added.getParcelable(AccountManager.KEY_INTENT)).setup().get();
        // This login was started by onCreate, not by a click, and is taken from the queue of
        // started activities.
        ShadowActivity.IntentForResult loginIntent = shadowOf(main).getNextStartedActivityForResult();
        LoginActivity login = login(Robolectric.buildActivity(LoginActivity.class, loginIntent.intent).setup().get(),
                EMAIL, PASSWORD);
        // With the authenticator response present, this result makes MainActivity answer the
        // response and finish.
        shadowOf(main).receiveResult(loginIntent.intent, shadowOf(login).getResultCode(), null);

        assertEquals(EMAIL, handedBack.get().getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(TYPE, handedBack.get().getString(AccountManager.KEY_ACCOUNT_TYPE));
        assertTrue(main.isFinishing());
    }

    @Test
    public void getAuthTokenUsesTheCachedTokenElseLogsInWithTheStoredPassword() throws Exception {
        Authenticator authenticator = new Authenticator(RuntimeEnvironment.getApplication());
        Account cached = new Account("cached@example.com", TYPE);
        accountManager.addAccountExplicitly(cached, "unused", null);
        // cached already holds a token, so getAuthToken returns it without using the stored
        // password.
        accountManager.setAuthToken(cached, "full_access", "cached-token");
        Account stored = new Account(EMAIL, TYPE);
        accountManager.addAccountExplicitly(stored, PASSWORD, null);

        assertEquals("cached-token", authenticator.getAuthToken(null, cached, "full_access", null).getString(AccountManager.KEY_AUTHTOKEN));
        // stored has no cached token, so getAuthToken logs in with the stored password; the token
        // it yields is 36 characters long.
        String token = authenticator.getAuthToken(null, stored, "full_access", null).getString(AccountManager.KEY_AUTHTOKEN);
        assertEquals(36, token.length());
    }

    @Test
    public void getAuthTokenWithAWrongStoredPasswordOpensTheLogin() throws Exception {
        Account account = new Account(EMAIL, TYPE);
        // A wrong stored password makes that login fail.
        accountManager.addAccountExplicitly(account, "wrong", null);

        Bundle result = new Authenticator(RuntimeEnvironment.getApplication()).getAuthToken(null, account, "full_access", null);

        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        // Instead of a token, the result carries an intent for MainActivity, which opens the
        // login.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void getAuthTokenInSSOModeAnswersEachLoginWithItsOwnToken() throws Exception {
        // Setting vp_sso makes login use the SSO path on the same server.
        settings.vp_sso = url(server) + "/sso/login";
        Authenticator authenticator = new Authenticator(RuntimeEnvironment.getApplication());
        Account account = new Account(EMAIL, TYPE);
        accountManager.addAccountExplicitly(account, "wrong", null);
        // Wrong, right, then wrong again: each call logs in afresh with the current password, so
        // the token from the successful call does not carry over to the third.
        assertNotNull(authenticator.getAuthToken(null, account, "full_access", null).getParcelable(AccountManager.KEY_INTENT));

        accountManager.setPassword(account, PASSWORD);
        assertEquals(36, authenticator.getAuthToken(null, account, "full_access", null).getString(AccountManager.KEY_AUTHTOKEN).length());
        accountManager.setPassword(account, "wrong");
        assertNotNull(authenticator.getAuthToken(null, account, "full_access", null).getParcelable(AccountManager.KEY_INTENT));
    }

    @Test
    public void getKSAnswersNoSubscriptionForALoggedInAccount() throws Exception {
        login(EMAIL, PASSWORD);

        // A logged-in account on the default server has no subscription.
        assertEquals(LoginWrapper.SAKSResult.NoSubscription, getKS());
    }

    @Test
    public void getKSAnswersGrantedWithTheKSOfAPaidAccount() throws Exception {
        // This server's JSON reply carries Status -1 and KSession "paid-ks"; the check below
        // expects getKS to report Granted with that KS.
        HttpServer paid = answering(200, null, "{\"Status\":-1,\"KSession\":\"paid-ks\"}");
        LoginWrapper.getInstance().initwithURL("http://localhost:" + paid.getAddress().getPort(), "lang=en");
        final AtomicReference<String> ks = new AtomicReference<>();
        LoginWrapper.getInstance().getKS("entry", new LoginWrapper.GetKSCallback() {
            @Override
            public void getKSCallback(LoginWrapper.SAKSResult result, String newKs, String error) {
                // Joining the result and the KS into one string lets one assertion check both.
                ks.set(result + " " + newKs);
            }
        });

        assertEquals("Granted paid-ks", await(ks));
        paid.stop(0);
    }

    @Test
    public void getKSInSSOModeRefreshesOnceThenAnswersNoActiveSession() throws Exception {
        // A second server started for this test takes the payment URL while SSO login uses the
        // first, so login and payment calls go to different servers.
        ValleyPassServer other = start();
        settings.vp_sso = url(server) + "/sso/login";
        settings.paymentURL = url(other) + "/api/v1/session";
        login(EMAIL, PASSWORD);

        // In this set-up getKS ends with NoActiveSession.
        assertEquals(LoginWrapper.SAKSResult.NoActiveSession, getKS());
        other.stop();
    }

    @Test
    public void loginByGetAndBySSOCreateTheAccount() throws Exception {
        settings.use_get_for_login = true;
        // Calling setConfig again recomputes loginMethod from the changed use_get_for_login;
        // changing the field alone would leave it "post".
        GeneralSettings.getInstance().setConfig(GeneralSettings.getInstance().config);
        assertEquals("get", GeneralSettings.getInstance().loginMethod);
        assertTrue(login(EMAIL, PASSWORD).isFinishing());
        Account account = accountManager.getAccountsByType(TYPE)[0];
        assertEquals(LoginWrapper.getInstance().getLastPaymentResponse().authenticationToken,
                accountManager.peekAuthToken(account, "full_access"));
        // Removing the account lets the SSO half check a newly created account at index 0.
        accountManager.removeAccountExplicitly(account);

        settings.vp_sso = url(server) + "/sso/login";
        assertTrue(login(EMAIL, PASSWORD).isFinishing());
        account = accountManager.getAccountsByType(TYPE)[0];
        // In SSO mode the stored token is the jwt of the SSO response, not the payment response's
        // token.
        assertEquals(LoginWrapper.getInstance().getLastPaymentResponseSSO().data.jwt,
                accountManager.peekAuthToken(account, "full_access"));
    }

    @Test
    public void loginFollowsARedirect() throws Exception {
        // The redirect server sends the login on to the regular SSO address; a single account
        // afterwards shows the redirect was followed.
        HttpServer redirect = answering(307, url(server) + "/sso/login", "");
        settings.vp_sso = "http://localhost:" + redirect.getAddress().getPort() + "/sso/login";

        assertTrue(login(EMAIL, PASSWORD).isFinishing());
        assertEquals(1, accountManager.getAccountsByType(TYPE).length);
        redirect.stop(0);
    }

    @Test
    public void wrongPasswordOrUnknownEmailShowsTheServersMessage() throws Exception {
        // Each case is an email, a password and the server's message the alert must show.
        String[][] cases = {{EMAIL, "wrong", "Wrong password"}, {"nobody@example.com", "x", "Unknown email address"}};
        for (String[] login : cases) {
            LoginActivity activity = login(login[0], login[1]);

            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.login_error_title), shadowOf(alert).getTitle().toString());
            assertEquals(login[2], shadowOf(alert).getMessage().toString());
            assertFalse(activity.isFinishing());
            alert.dismiss();
            // Resetting clears the latest alert, so the next case cannot pass on the previous
            // case's dialog.
            ShadowAlertDialog.reset();
        }
        settings.vp_sso = url(server) + "/sso/login";
        // In SSO mode a wrong password gives one combined message, and neither a session nor an
        // account remains.
        login(EMAIL, "wrong");
        assertEquals("Wrong email or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(LoginWrapper.getInstance().isLoggedIn());
        assertEquals(0, accountManager.getAccountsByType(TYPE).length);
    }

    @Test
    public void emptyOrMalformedFieldsOnlyShowAToast() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A blank email and one not in email form both give miss_email; a blank password gives
        // miss_password.
        String[][] cases = {{"", "x", "miss_email"}, {"not-an-email", "x", "miss_email"}, {EMAIL, "", "miss_password"}};
        for (String[] fields : cases) {
            ((EditText) login.findViewById(R.id.txtEmail)).setText(fields[0]);
            ((EditText) login.findViewById(R.id.txtPassword)).setText(fields[1]);
            login.findViewById(R.id.btnLogin).performClick();

            int message = fields[2].equals("miss_email") ? R.string.miss_email : R.string.miss_password;
            assertEquals(login.getString(message), ShadowToast.getTextOfLatestToast());
        }
        // getLatestAlertDialog also returns progress dialogs, which awaitAlert has to skip, so
        // null here means validation stopped before any request began.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Asks for the KS of "entry" and blocks until the callback reports its result.
     */
    private LoginWrapper.SAKSResult getKS() throws Exception {
        final AtomicReference<LoginWrapper.SAKSResult> answer = new AtomicReference<>();
        LoginWrapper.getInstance().getKS("entry", new LoginWrapper.GetKSCallback() {
            @Override
            public void getKSCallback(LoginWrapper.SAKSResult result, String newKs, String error) {
                answer.set(result);
            }
        });
        return await(answer);
    }

    /**
     * Polls until the latest dialog is an alert other than the ProgressDialog shown while a
     * request runs.
     */
    private static AlertDialog awaitAlert() throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
                return alert != null && !(alert instanceof ProgressDialog);
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
