package com.brivolix.streamhub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;

import com.brivolix.streamhub.model.AppSettings;
import com.brivolix.valleypass_sso.ValleyPassSDK;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import valleypass.ValleyPassServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the ValleyPass stand-in from stubs/ for a test class, points the shipped settings at it
 * before each test, and waits for the app's answers.
 */
public abstract class StandIn {
    public static final String EMAIL = "demo@example.com";
    public static final String PASSWORD = "demo1234";
    protected static ValleyPassServer server;
    protected AppSettings settings;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // The field is static, so one server serves every test of the class, and useStandIn reads
        // its port before each one.
        server = start();
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop();
    }

    /**
     * Drops the SDK singleton's state of an earlier test.
     */
    @Before
    public void useStandIn() throws Exception {
        // Writing null into the private static valleyPassSDK field makes the next SDK use build a
        // fresh instance. getDeclaredField throws NoSuchFieldException if that field is renamed.
        Field sdk = ValleyPassSDK.class.getDeclaredField("valleyPassSDK");
        sdk.setAccessible(true);
        sdk.set(null, null);
        settings = GeneralSettings.getInstance().config.appSettings;
        settings.paymentURL = url(server) + "/api/v1/session";
    }

    public static ValleyPassServer start() throws IOException {
        // Port 0 lets the system pick a free port. The accounts path is relative, so the tests
        // need the project root as their working directory.
        ValleyPassServer server = new ValleyPassServer(0, "stubs/server/accounts.txt");
        server.start();
        return server;
    }

    public static String url(ValleyPassServer server) {
        // getPort reports the port actually bound, never the 0 that was asked for.
        return "http://localhost:" + server.getPort();
    }

    /**
     * A server on this machine that gives every request one answer that the stand-in never gives.
     */
    public static HttpServer answering(final int code, final String location, final String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A null location sends no Location header, for codes that are not redirects.
                if (location != null) {
                    exchange.getResponseHeaders().add("Location", location);
                }
                // The length sent is the count of UTF-8 bytes, not of chars. The body must not be
                // null, or every request fails here.
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(code, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /**
     * Fills in the login screen and taps Log in; returns once it has finished or shows an alert.
     */
    public static LoginActivity login(final LoginActivity login, String email, String password) throws Exception {
        ((EditText) login.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
                // ProgressDialog is a subclass of AlertDialog, so a spinner shown while the
                // request runs does not end the wait. Only a finishing activity or a real alert
                // does.
                return login.isFinishing() || (alert != null && !(alert instanceof ProgressDialog));
            }
        });
        return login;
    }

    public static LoginActivity login(String email, String password) throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // login fills them in.
        return login(Robolectric.buildActivity(LoginActivity.class).setup().get(), email, password);
    }

    public static <T> T await(final AtomicReference<T> answer) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A callback that sets null never counts as an answer and runs into the 20 s
                // failure.
                return answer.get() != null;
            }
        });
        return answer.get();
    }

    /**
     * Runs the main looper until the condition holds, as the app's network answers come from
     * other threads.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop.
                fail("No answer in 20 s");
            }
            // idle runs what other threads have posted to the main looper, such as network
            // callbacks. The sleep then gives those threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs tasks queued just as the condition turned true, so they have finished
        // before the caller checks its results.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
