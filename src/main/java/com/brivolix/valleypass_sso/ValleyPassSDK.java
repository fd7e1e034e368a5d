/*
 * Wraps a remote session service in one shared instance that logs a user in, fetches a key-session
 * string for an entry, and logs out, all through asynchronous OkHttp calls. One of the two init
 * methods must run first. initwithURL sets up the plain mode, and initSSO switches to SSO mode
 * with its own key-session base URL and a header token. In plain mode, login parses a
 * PaymentResponse, stores a session cookie through setCookie, then calls getKS before it reports
 * back. In SSO mode it keeps a JWT and rewrites paramsUrl so that later getKS calls carry it. The
 * URL, token, cookie and last-response fields are shared mutable state that OkHttp callback
 * threads write, and loginSyncToken blocks its caller by polling them.
 */
package com.brivolix.valleypass_sso;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.google.gson.Gson;
import com.brivolix.valleypass_sso.models.Data;
import com.brivolix.valleypass_sso.models.PaymentResponse;
import com.brivolix.valleypass_sso.models.PaymentResponseSSO;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Single entry point; the private constructor means every caller goes through getInstance and
 * shares the same fields.
 */
public class ValleyPassSDK {

    private static String TAG = ValleyPassSDK.class.getName();

    // Singleton
    private static ValleyPassSDK valleyPassSDK;

    /**
     * Outcome codes passed to LoginCallback and LogoutCallback. SAUnknown covers the
     * not-initialized case, transport failures and unexpected HTTP statuses during login.
     */
    public enum SAResult {
        SAUnknown,
        SAWrongEmailOrPassword,
        SAUserRestriction,
        SALoginOK,
        SALogoutOK,
        SALogoutFail,
        SAConcurrency
    };

    /**
     * Outcome of getKS, mapped from the numeric status field of the parsed response: -1 becomes
     * Granted and 0 to 4 become the refusal cases. Other values, unparsable bodies and non-2xx
     * replies become Error.
     */
    public enum SAKSResult {
        Granted,
        NoActiveSession,
        NoSubscription,
        NoEntitlement,
        Blocked,
        TooManyRequests,
        Error
    };

    /**
     * Milliseconds. Used as the connect, write and read timeout of every client built below, and
     * as the longest time loginSyncToken polls; with the default, that is 20000 ms.
     */
    private long TIME_OUT = 20 * 1000;

    /**
     * Last plain-mode login response. isLoggedIn reads it, loginSyncToken polls it, and logout
     * sets it to null.
     */
    private PaymentResponse paymentResponse;
    private PaymentResponseSSO paymentResponseSSO;
    /**
     * Base URL with no trailing slash; an empty value means not initialized. A 307/308 during
     * logout overwrites it with the Location header.
     */
    private String apiUrl = "";
    /**
     * Base URL for getKS in SSO mode only; in plain mode getKS uses apiUrl.
     */
    private String apiUrlKS = "";
    /**
     * Query string appended to session URLs without its leading separator. In SSO mode it is
     * replaced by apijwttoken=<jwt> after login or token refresh, and SSO logout sets it to an
     * empty string.
     */
    private String paramsUrl = "";
    /**
     * Null until setCookie runs. logout and getKS attach it when present so their requests send
     * the cookie that setCookie stored.
     */
    private JavaNetCookieJar cookieJar;
    /**
     * Replaced on every setCookie call; getCookie reads its store.
     */
    private CookieManager cookieManager = new CookieManager();
    private Boolean sso = false;
    /**
     * Sent as the snapp-token header on SSO login, token refresh and SSO logout.
     */
    private String snapp_token = "";
    /**
     * Set from a Location header when login or refresh gets a 307/308. Once it is non-empty, SSO
     * login and refresh requests go to it instead of apiUrl/login.
     */
    private String urlRedirect = "";
    /**
     * JWT from the last SSO login or refresh; an empty string when there is none. In SSO mode
     * loginSyncToken returns it.
     */
    private String ssoJwt = "";

    private ValleyPassSDK(){

    }

    /**
     * Creates the instance on the first call and logs the version. Later calls return the same
     * object, with whatever state earlier init, login and logout calls left in it.
     */
    public static ValleyPassSDK getInstance(){

        if (valleyPassSDK == null){
            valleyPassSDK = new ValleyPassSDK();
            Log.d(TAG, "[PaymentSDK] First initialization. Version "+ ValleyPassSDK.getVersion());
        }
        return valleyPassSDK;
    }

    public void initwithURL(final String url, final String params) {

        apiUrl = url;
        if (apiUrl.endsWith("/")) {
            // Remove the / at the end of url
            apiUrl = apiUrl.substring(0, apiUrl.length()-1);
        }

        if (apiUrl.contains("/api/v1/session")) {
            // Remove the session path
            apiUrl = apiUrl.replace("/api/v1/session", "");
        }

        // May be null; every place that appends paramsUrl checks for null first.
        paramsUrl = params;

    }

    public void initSSO(final String url, final String ks_url, final String snapp_token) {

        apiUrl = url;
        if (apiUrl.endsWith("/")) {
            // Remove the / at the end of url
            apiUrl = apiUrl.substring(0, apiUrl.length()-1);
        }

        if (apiUrl.contains("/login")) {
            // Remove the login path
            apiUrl = apiUrl.replace("/login", "");
        }

        apiUrlKS = ks_url;
        if (apiUrlKS.endsWith("/")) {
            // Remove the / at the end of url
            apiUrlKS = apiUrlKS.substring(0, apiUrlKS.length()-1);
        }

        if (apiUrlKS.contains("/api/v1/session")) {
            // Remove the session path
            apiUrlKS = apiUrlKS.replace("/api/v1/session", "");
        }

        this.snapp_token = snapp_token;
        // Switches login, logout, getKS, refresh handling and isLoggedIn to their SSO branches; no
        // method here sets it back to false.
        sso = true;
    }

    /**
     * Checks only that apiUrl is non-empty; every public network call below tests this first and
     * reports through its callback.
     */
    public boolean isInitialized() {
        return (apiUrl != null && apiUrl.length()>0);
    }

    /**
     * Clears local login state before the request is sent. Because of that, isLoggedIn turns false
     * even when the server call then fails. The result arrives through the callback, on an OkHttp
     * thread for network outcomes.
     */
    public void logout(final LogoutCallback callback) {

        // Check if the url is initialized
        if (!isInitialized()) {
            callback.logoutCallback(SAResult.SALogoutFail, "PaymentSDK not initialized");
            return;
        }

        String url = String.format("%1$s/api/v1/session/terminate/", apiUrl);

        if (paramsUrl != null) {
            url = url+"?"+paramsUrl;
        } else {
            url = url+"?";
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Reuses the jar from setCookie so the terminate request carries the session cookie.
        if (cookieJar != null) {
            builder.cookieJar(cookieJar);
        }
        builder.connectTimeout(TIME_OUT, TimeUnit.MILLISECONDS);
        builder.writeTimeout(TIME_OUT, TimeUnit.MILLISECONDS);
        builder.readTimeout(TIME_OUT, TimeUnit.MILLISECONDS);
        OkHttpClient client = builder.build();

        Request request;

        if (sso) {

            // Replaces the URL built above, so SSO logout sends neither paramsUrl nor the
            // terminate path.
            url = String.format("%1$s/logout", apiUrl);

            request = new Request.Builder().addHeader("snapp-token", snapp_token)
                    .url(url)
                    .build();

            // Reset the token values
            ssoJwt = "";
            // Emptying paramsUrl means a getKS made after SSO logout no longer sends an
            // apijwttoken parameter.
            paramsUrl = "";
            paymentResponse = null;
            paymentResponseSSO = null;

        } else {

            request = new Request.Builder()
                    .url(url)
                    .build();

            // Only the plain response is cleared. cookieJar stays set, so later getKS calls still
            // attach the stored cookie.
            paymentResponse = null;
        }

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.logoutCallback(SAResult.SALogoutFail, e!= null ? e.getLocalizedMessage() : null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is never read on success, so it is closed here to release the
                // connection.
                if (response.isSuccessful()) {
                    response.close();
                    callback.logoutCallback(SAResult.SALogoutOK, null);
                } else {

                    // On a redirect, the Location value becomes the new apiUrl as given, and
                    // logout runs again. That retry appends the terminate path (or /logout in SSO
                    // mode) to the new value, and each further redirect repeats this.
                    if (response.code() == 307 || response.code() == 308) {
                        // Redirection case
                        String location = response.header("Location");
                        if (location != null) {
                            apiUrl = location;

                            logout(callback);

                        } else {
                            callback.logoutCallback(SAResult.SALogoutFail, response.body().string());
                        }

                    } else {
                        callback.logoutCallback(SAResult.SALogoutFail, response.body().string());
                    }
                }
            }
        });
    }

    /**
     * Logins in valley pass and retrieve an Auth Token
     * If it fails to do so, the Auth Token will be null
     */
    public String loginSyncToken(String email, String password, String method) {

        paymentResponse = null;
        paymentResponseSSO = null;
        ssoJwt = "";

        login(email, password, method, new LoginCallback() {
            @Override
            public void loginCallback(SAResult result, String message) {

                // In plain mode, login has already assigned the parsed response before reporting
                // an error, so this placeholder overwrites it and the returned token becomes null.
                if (!result.equals(SAResult.SALoginOK)) {
                    if (sso) {
                        paymentResponseSSO = new PaymentResponseSSO();
                        paymentResponseSSO.data = new Data();
                        paymentResponseSSO.data.snappSession = null;
                    } else {
                        paymentResponse = new PaymentResponse();
                        paymentResponse.authenticationToken = null;
                    }

                }

            }
        });

        // Nothing in this class calls notify, so each wait lasts the full 1000 ms and a result is
        // noticed up to a second late. With the default timeout, that allows about twenty waits
        // before giving up.
        long time_start = System.currentTimeMillis();
        // While response is null, wait...
        while ((paymentResponse == null && !sso) || (paymentResponseSSO == null && sso)) {

            if (System.currentTimeMillis() - time_start < TIME_OUT) {

                // Wait
                synchronized(this) {
                    try {
                        wait(1000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and stops waiting; the method then returns
                        // whatever the fields hold at that moment.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

            } else {
                // Timeout
                break;
            }

        }

        // In plain mode the loop ends as soon as login parses the body, which happens before
        // setCookie and getKS complete. A failed SSO login returns "" (ssoJwt was reset) rather
        // than null, and a plain-mode timeout returns null.
        if (sso) {
            return ssoJwt;
        } else {
            return paymentResponse != null ? paymentResponse.authenticationToken : null;
        }
    }

    /**
     * Logins in valley pass. The callback response will return either login ok or not.
     */
    public void login(final String email, final String password, final String method, final LoginCallback callback) {

        // Check if the url is initialized
        if (!isInitialized()) {
            callback.loginCallback(SAResult.SAUnknown, "PaymentSDK not initialized");
            return;
        }

        // Check email validation
        if (!isValidEmail(email)) {
            callback.loginCallback(SAResult.SAWrongEmailOrPassword, "Invalid email");
            return;
        }

        // Check password validation
        if (TextUtils.isEmpty(password)) {
            callback.loginCallback(SAResult.SAWrongEmailOrPassword, "Invalid password");
            return;
        }

        String url;

        if (sso) {

            url = String.format("%1$s/login", apiUrl);

        } else {
            url = String.format("%1$s/api/v1/session/start/", apiUrl);

            if (paramsUrl != null) {
                url = url+"?"+paramsUrl;
            } else {
                url = url+"?";
            }
        }


        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(TIME_OUT, TimeUnit.MILLISECONDS);
        builder.writeTimeout(TIME_OUT, TimeUnit.MILLISECONDS);
        builder.readTimeout(TIME_OUT, TimeUnit.MILLISECONDS);
        OkHttpClient client = builder.build();

        Request request;

        // SSO login posts the credentials as a form, sending the snapp-token header, to
        // urlRedirect if one was recorded and otherwise to apiUrl/login.
        if (sso) {

            RequestBody formBody = new FormBody.Builder()
                    .add("email", email)
                    .add("password", password)
                    .build();

            request = new Request.Builder().addHeader("snapp-token", snapp_token)
                    .url(!urlRedirect.isEmpty() ? urlRedirect : url)
                    .post(formBody)
                    .build();

        } else {

            // In plain mode, method must be non-null, since toLowerCase is called on it. Only
            // "post" in any letter case sends JSON; every other value sends a GET.
            if (method.toLowerCase().equals("post")) {

                // Credentials are written as escaped JSON strings
                Gson gson = new Gson();
                // Gson.toJson quotes and escapes each value, so an email containing a quote, such
                // as a"b, is written as "a\"b" and keeps the JSON well formed.
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        "{\n" +
                                "\"emailaddress\": " + gson.toJson(email) + ",\n" +
                                "\"password\": " + gson.toJson(password) + "\n" +
                                "}\n");



                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();

            } else {

                // The URL already ends in "?" or "?params", so this yields for example
                // ".../start/?&emailaddress=a%40b.c&password=..."; Uri.encode percent-encodes
                // characters such as "@".
                url = url + "&emailaddress=" + Uri.encode(email) + "&password=" + Uri.encode(password);

                request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();
            }
        }

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.loginCallback(SAResult.SAUnknown, e!= null ? e.getLocalizedMessage() : null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {

                    String body = response.body().string();

                    if (sso) {

                        // Gson returns null for an empty body, which is why the null check below
                        // falls back to reporting the raw body.
                        paymentResponseSSO = new Gson().fromJson(body, PaymentResponseSSO.class);

                        if (paymentResponseSSO != null) {
                            if (paymentResponseSSO.data != null && paymentResponseSSO.data.jwt != null) {
                                // Keeping the JWT and rewriting paramsUrl makes every later getKS
                                // send apijwttoken=<jwt>, and this replaces any params given at
                                // init. The success message is the first server message, or ""
                                // when there is none.
                                ssoJwt = paymentResponseSSO.data.jwt;

                                paramsUrl = "apijwttoken="+ssoJwt;

                                callback.loginCallback(SAResult.SALoginOK,
                                        (paymentResponseSSO.messages != null && !paymentResponseSSO.messages.isEmpty()) ? paymentResponseSSO.messages.get(0) : "");
                            } else {
                                callback.loginCallback(SAResult.SAUserRestriction, (paymentResponseSSO.errors != null && !paymentResponseSSO.errors.isEmpty()) ? paymentResponseSSO.errors.get(0) : "");
                            }
                        } else {
                            callback.loginCallback(SAResult.SAUserRestriction, body);
                        }
                    } else {
                        // The error fields are tested in a fixed order (email, password,
                        // restriction, concurrency), and only the first non-null one is reported;
                        // concurrency alone maps to SAConcurrency.
                        paymentResponse = new Gson().fromJson(body, PaymentResponse.class);

                        Log.d(TAG, "onResponse: "+ response.code());

                        // Checks if the email has an error
                        if (paymentResponse.modelErrors.emailaddress != null) {
                            callback.loginCallback(SAResult.SAUserRestriction, paymentResponse.modelErrors.emailaddress);

                            // Checks if password has an error
                        } else if (paymentResponse.modelErrors.password != null) {
                            callback.loginCallback(SAResult.SAUserRestriction, paymentResponse.modelErrors.password);

                            // Checks if restriction has an error
                        } else if (paymentResponse.modelErrors.restriction != null) {
                            callback.loginCallback(SAResult.SAUserRestriction, paymentResponse.modelErrors.restriction);

                            // Checks if concurrency has an error
                        } else if (paymentResponse.modelErrors.concurrency != null) {
                            callback.loginCallback(SAResult.SAConcurrency, paymentResponse.modelErrors.concurrency);

                        } else {

                            // Only when no error field is set, setCookie stores the session
                            // cookie, then getKS runs with an empty entry ID whatever setCookie
                            // reported. The final callback carries setCookie's result with getKS's
                            // message argument, which is null when the key session is granted.
                            setCookie(paymentResponse.authenticationToken, new LoginCallback() {
                                @Override
                                public void loginCallback(SAResult result, String message) {

                                    // Fetch the ks session
                                    getKS("", new GetKSCallback() {
                                        @Override
                                        public void getKSCallback(SAKSResult ksResult, String kssecret, String ksMessage) {
                                            callback.loginCallback(result, ksMessage);
                                        }
                                    });
                                }
                            });
                        }
                    }
                } else {
                    // A 403 maps to a restriction. A 307/308 records the Location in urlRedirect
                    // and retries login with the same arguments.
                    if (response.code() == 403) {
                        callback.loginCallback(SAResult.SAUserRestriction, "Invalid credentials");
                    } else if (response.code() == 307 || response.code() == 308) {
                        // Redirection case
                        String location = response.header("Location");
                        if (location != null) {
                            urlRedirect = location;

                            login(email, password, method, callback);

                        } else {
                            callback.loginCallback(SAResult.SAUnknown, response.body().string());
                        }

                    } else {
                        callback.loginCallback(SAResult.SAUnknown, response.body().string());
                    }
                }
            }
        });
    }

    /**
     * Gets a fresh SSO JWT by posting an empty JSON body, with the snapp-token header, to the
     * login URL. It requires isLoggedIn to be true. The token goes only to the callback; getKS is
     * what stores it and updates paramsUrl.
     */
    private void refreshTokenSSO(final TokenCallback callback) {

        // Check if the url is initialized
        if (!isInitialized()) {
            callback.tokenCallback(null, "PaymentSDK not initialized");
            return;
        }

        if (!isLoggedIn()) {
            callback.tokenCallback(null, "User didn't log in");
            return;
        }

        String url = String.format("%1$s/login", apiUrl);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(TIME_OUT, TimeUnit.MILLISECONDS);
        builder.writeTimeout(TIME_OUT, TimeUnit.MILLISECONDS);
        builder.readTimeout(TIME_OUT, TimeUnit.MILLISECONDS);
        OkHttpClient client = builder.build();



        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),"");

        Request request = new Request.Builder().addHeader("snapp-token", snapp_token)
                .url(!urlRedirect.isEmpty() ? urlRedirect : url)
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.tokenCallback(null, e!= null ? e.getLocalizedMessage() : null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {

                    String body = response.body().string();

                    if (sso) {

                        PaymentResponseSSO paymentResponseSSOLocal = new Gson().fromJson(body, PaymentResponseSSO.class);

                        if (paymentResponseSSOLocal != null) {
                            if (paymentResponseSSOLocal.data != null && paymentResponseSSOLocal.data.jwt != null) {

                                // On success the token is passed with a null message; on failure
                                // the token is null and the message is the server statusMessage or
                                // the raw body.
                                callback.tokenCallback(paymentResponseSSOLocal.data.jwt, null);

                            } else {
                                callback.tokenCallback(null, paymentResponseSSOLocal.statusMessage);
                            }
                        } else {
                            callback.tokenCallback(null, body);
                        }
                    }

                } else {
                    // Redirects are handled as in login: the Location goes to urlRedirect, which
                    // the retried request then uses.
                    if (response.code() == 307 || response.code() == 308) {
                        // Redirection case
                        String location = response.header("Location");
                        if (location != null) {
                            urlRedirect = location;

                            refreshTokenSSO(callback);

                        } else {
                            callback.tokenCallback(null, response.body().string());
                        }

                    } else {
                        callback.tokenCallback(null, response.body().string());
                    }
                }
            }
        });
    }

    private void setCookie(final String authToken, final LoginCallback callback) {

        // Check if the url is initialized
        if (!isInitialized()) {
            callback.loginCallback(SAResult.SAUnknown,"PaymentSDK not initialized");
            return;
        }

        String url = String.format("%1$s/api/v1/session/setcookie/%2$s?callbackurl=%1$s", apiUrl, authToken);

        if (paramsUrl != null) {
            url = url+"&"+paramsUrl;
        }

        // Store the http cookie
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        cookieJar = new JavaNetCookieJar(cookieManager);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.cookieJar(cookieJar);
        builder.connectTimeout(TIME_OUT, TimeUnit.MILLISECONDS);
        builder.writeTimeout(TIME_OUT, TimeUnit.MILLISECONDS);
        builder.readTimeout(TIME_OUT, TimeUnit.MILLISECONDS);
        OkHttpClient client = builder.build();

        Request request = new Request.Builder()
                .url(url)
                .build();


        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.loginCallback(SAResult.SAUnknown, e!= null ? e.getLocalizedMessage() : null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Success is reported with a null message and failure with the response body as
                // the message.
                if (response.isSuccessful()) {
                    response.close();
                    callback.loginCallback(SAResult.SALoginOK, null);

                } else {
                    callback.loginCallback(SAResult.SAUnknown, response.body().string());
                }
            }
        });
    }


    /**
     * Returns the store of the current manager. Before setCookie runs, that is the store of the
     * manager created with the instance, which no request in this class has used.
     */
    public CookieStore getCookie() {

        // Get the cookies stored by setCookie
        return cookieManager.getCookieStore();
    }


    /**
     * Requests the ks session for the given entry
     */
    public void getKS(String entryID, final GetKSCallback callback) {

        // Check if the url is initialized
        if (!isInitialized()) {
            callback.getKSCallback(SAKSResult.Error, null, "PaymentSDK not initialized");
            return;
        }

        String url = String.format("%1$s/api/v1/session/ksession/?entryId=%2$s",
                sso ? apiUrlKS : apiUrl,
                entryID);

        if (paramsUrl != null) {
            url = url+"&"+paramsUrl;
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        if (cookieJar != null) {
            builder.cookieJar(cookieJar);
        }
        builder.connectTimeout(TIME_OUT, TimeUnit.MILLISECONDS);
        builder.writeTimeout(TIME_OUT, TimeUnit.MILLISECONDS);
        builder.readTimeout(TIME_OUT, TimeUnit.MILLISECONDS);
        OkHttpClient client = builder.build();

        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.getKSCallback(SAKSResult.Error, null, e!= null ? e.getLocalizedMessage() : null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {

                    String body = response.body().string();

                    PaymentResponse paymentResponse = new Gson().fromJson(body, PaymentResponse.class);

                    if (paymentResponse != null) {

                        // For refusals, the kssecret argument carries a short description and the
                        // message carries the server errorMessage. Only Granted (-1) puts the key
                        // session in the second argument, and it passes a null message.
                        switch (paymentResponse.status) {
                            case 0:
                                // In SSO mode, status 0 triggers a token refresh: the new JWT is
                                // stored, paramsUrl is rewritten, and getKS runs again with the
                                // same entry and callback. Each further status 0 repeats the
                                // refresh, and a failed refresh ends with NoActiveSession.
                                if (sso) {

                                    refreshTokenSSO(new TokenCallback() {
                                        @Override
                                        public void tokenCallback(String token, String message) {
                                            if (token != null) {

                                                ssoJwt = token;

                                                paramsUrl = "apijwttoken="+ssoJwt;

                                                getKS(entryID, callback);
                                            } else {
                                                callback.getKSCallback(SAKSResult.NoActiveSession, "No active session", paymentResponse.errorMessage);
                                            }
                                        }
                                    });

                                } else {
                                    callback.getKSCallback(SAKSResult.NoActiveSession, "No active session", paymentResponse.errorMessage);
                                }
                                break;
                            case 1:
                                callback.getKSCallback(SAKSResult.NoSubscription, "No subscription", paymentResponse.errorMessage);
                                break;
                            case 2:
                                callback.getKSCallback(SAKSResult.NoEntitlement, "No entitlement", paymentResponse.errorMessage);
                                break;
                            case 3:
                                callback.getKSCallback(SAKSResult.Blocked, "Account blocked", paymentResponse.errorMessage);
                                break;
                            case 4:
                                callback.getKSCallback(SAKSResult.TooManyRequests, "Too many requests", paymentResponse.errorMessage);
                                break;
                            case -1:
                                callback.getKSCallback(SAKSResult.Granted, paymentResponse.kSession, null);
                                break;
                            default:
                                callback.getKSCallback(SAKSResult.Error, "Unknown reason", paymentResponse.errorMessage);
                        }

                    } else {
                        // Reached when Gson returns null, for example for an empty body; the raw
                        // body is passed as the message.
                        callback.getKSCallback(SAKSResult.Error, null, body);
                    }

                } else {
                    callback.getKSCallback(SAKSResult.Error, null, response.body().string());
                }
            }
        });

    }

    /**
     * Affects only clients built after this call. loginSyncToken re-reads TIME_OUT on every loop
     * pass, so a change also applies to a wait that is already running.
     */
    public  void  setTimeout(long milliseconds) {
        TIME_OUT = milliseconds;
    }

    /**
     * SSO mode counts as logged in only when the stored response has data with a user; plain mode
     * needs a currentCustomerSession. Both fields are nulled by logout, so this returns false
     * after any logout call.
     */
    public boolean isLoggedIn() {
        if (sso) {
            if (paymentResponseSSO != null && paymentResponseSSO.data != null && paymentResponseSSO.data.user != null) {
                return true;
            }
        } else {
            if (paymentResponse != null && paymentResponse.currentCustomerSession != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the last plain response, which may be a placeholder set by loginSyncToken after a
     * failed login, or null after logout.
     */
    public PaymentResponse getLastPaymentResponse() {
        return paymentResponse;
    }

    public PaymentResponseSSO getLastPaymentResponseSSO() {
        return paymentResponseSSO;
    }

    public Boolean isSSO() {
        return sso;
    }

    /**
     * Null and empty input fail before the pattern is applied.
     */
    private static final boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Login, logout and getKS invoke these callbacks on OkHttp's background thread for network
     * outcomes, but on the calling thread for init and validation failures.
     */
    public interface LoginCallback {
        void loginCallback(SAResult result, String message);
    }

    public interface LogoutCallback {
        void logoutCallback(SAResult result, String message);
    }

    /**
     * kssecret holds the key session only when the result is Granted; otherwise it holds a
     * description or null.
     */
    public interface GetKSCallback {
        void getKSCallback(SAKSResult result, String kssecret, String message);
    }

    /**
     * token is null whenever the refresh did not produce a JWT, and message then explains why.
     */
    public interface TokenCallback {
        void tokenCallback(String token, String message);
    }

    /**
     * Returned as a constant string and written to the log when getInstance first creates the
     * instance.
     */
    public static String getVersion() {
        return "0.1";
    }

}
