/*
 * Runs the StandIn server as a local python3 process and sends its test-only calls over HTTP.
 * start() reuses a server that already answers, and otherwise launches one and polls until it
 * answers. call and state make the POST and GET requests behind reset, signUp, makePremium and
 * forgetSessions. logIn instead goes through the app's own LoginTask. waitFor turns the main
 * looper while polling, so work that background tasks post back to it can finish.
 */
package com.obvovan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obvovan.app.MangaApplication;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/** Starts the web API stand-in (stubs/server/standin.py) once and drives its test-only calls. */
public final class StandIn {
    /**
     * The port matches the --port argument given when the process is started.
     */
    public static final String URL = "http://127.0.0.1:18080/";
    /**
     * The 20 s read timeout matches waitFor's limit, so slow answers fail the same way.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().readTimeout(20, TimeUnit.SECONDS).build();
    /**
     * Stays null when start() found a server already answering.
     */
    private static Process server;

    /**
     * Synchronized so that two callers cannot both launch a process on the same port.
     */
    public static synchronized void start() {
        if (ping()) return;
        try {
            // The server's output is appended to a log file under target, not mixed into test
            // output.
            server = new ProcessBuilder("python3", new File("stubs/server/standin.py").getAbsolutePath(), "--port", "18080")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/standin.log")))
                    .start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in", e);
        }
        // Ensures the launched process is destroyed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls at most 100 times, 100 ms apart, so the server has about 10 s to come up.
        for (int i = 0; i < 100 && !ping(); i++) sleep(100);
        if (!ping()) throw new IllegalStateException("the stand-in did not answer");
    }

    /**
     * Any IOException, such as a refused connection, counts as not running, as does a non-2xx
     * reply.
     */
    private static boolean ping() {
        try (Response r = HTTP.newCall(new Request.Builder().url(URL + "_test/ping").build()).execute()) {
            return r.isSuccessful();
        } catch (IOException e) {
            return false;
        }
    }

    /** A test-only call; the app never makes these. */
    public static String call(String path, String... keysAndValues) {
        FormBody.Builder form = new FormBody.Builder();
        // Arguments alternate key then value; an odd count throws ArrayIndexOutOfBoundsException
        // at the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) form.add(keysAndValues[i], keysAndValues[i + 1]);
        try (Response r = HTTP.newCall(new Request.Builder().url(URL + path).post(form.build()).build()).execute()) {
            // Returns the body whatever the HTTP status, so a refusal comes back as text, not as
            // an exception.
            return r.body().string();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void reset() { call("_test/reset"); }

    /** A user that exists on the stand-in before the app logs in. */
    public static void signUp(String email, String password) {
        // Uses the public sign-up path with fixed device fields, so the account looks like one the
        // app created.
        call("cr_signup", "device_type", "test", "device_id", "test-device", "access_token", "t", "api_ver", "1.0",
                "email", email, "password", password);
    }

    /** Logs the app in as a user the stand-in knows, through the app's own LoginTask. */
    public static void logIn(MangaApplication app, String email, String password) {
        // Stays null until onResult runs, which waitFor watches; the array lets the anonymous
        // class set the result.
        final Boolean[] done = new Boolean[1];
        new MangaApplication.LoginTask(app, email, password) {
            @Override
            public void onResult(boolean success, String error) {
                done[0] = success;
            }
        }.execute();
        waitFor(() -> done[0] != null);
        // A refused log-in fails the test here, so callers may assume a session exists afterwards.
        if (!done[0]) throw new AssertionError("the stand-in refused the log-in of " + email);
    }

    public static void makePremium(String email) { call("_test/premium", "email", email, "premium", "1"); }

    public static void forgetSessions() { call("_test/forget_sessions"); }

    /**
     * Reads the server's whole state as JSON; any failure, including a body that is not JSON,
     * becomes an IllegalStateException.
     */
    public static JSONObject state() {
        try (Response r = HTTP.newCall(new Request.Builder().url(URL + "_test/state").build()).execute()) {
            return new JSONObject(r.body().string());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper (where the tasks report) until the condition holds, for 20 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        // Condition holds at once: returns without idling; otherwise the loop stops with
        // AssertionError after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling each pass delivers results that background tasks posted to the main looper;
            // the 10 ms sleep gives those threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt becomes an unchecked exception, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private StandIn() {}
}
