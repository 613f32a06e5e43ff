/*
 * Plays the Android system for the tests. It turns the service start and stop requests that
 * Robolectric records into real service lifecycles, opens the activity the app asked for, and
 * pumps the main looper while waiting on a condition. The services list is the only state kept
 * here: runServices fills it, and stopService and reset empty it. reset also restores the app's
 * static fields, so each test class calls it in tearDown. accountServer and reply give tests an
 * HTTPS server the app is pointed at, and encrypted account replies it can read.
 */
package com.pelvelor.buzz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pelvelor.buzz.Libs.CoreHolder;
import com.pelvelor.buzz.Libs.OdioLibService;
import com.pelvelor.buzz.helpers.AppConstants;
import com.pelvelor.buzz.ui.launcher.LauncherActivity;
import com.pelvelor.buzz.ui.login.Login;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import accountserver.AccountServer;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** Plays the Android host for tests and the start example: services, activities, the main looper. */
public final class Host {
    /**
     * Controllers of every OdioLibService that runServices created; stopService destroys them all
     * and empties the list.
     */
    private static final List<ServiceController<OdioLibService>> services = new ArrayList<>();

    private Host() {
    }

    /** Carries out the service starts and stops that the app asked for, in that order of arrival. */
    public static void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // All queued stops are drained first, and then all starts. Any stop request destroys every
        // service created here.
        while (app.getNextStoppedService() != null) {
            stopService();
        }
        Intent start;
        while ((start = app.getNextStartedService()) != null) {
            // A start while OdioLibService reports itself running creates no second instance; the
            // intent is only consumed.
            if (!OdioLibService.isRunning()) {
                // create() calls onCreate alone; onStartCommand is never invoked on these
                // services.
                services.add(Robolectric.buildService(OdioLibService.class, start).create());
            }
        }
    }

    public static void stopService() {
        for (ServiceController<OdioLibService> service : services) service.destroy();
        services.clear();
    }

    /** Runs the main looper and the services until the condition holds (at most 10 s). */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is real time, because MockWebServer replies and background work run on
        // other threads that the sleep below lets progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is tested before the deadline, so a condition that holds on the last
            // pass still succeeds.
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            // Moves the looper clock on 20 ms each pass so delayed posts come due; a task posted
            // 500 ms ahead runs after about 25 passes.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the app asked for, started and resumed; null when none was asked for. */
    public static Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return null;
        try {
            // The class comes from the intent's component; asSubclass throws ClassCastException if
            // that class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The intent is handed to the controller so its extras reach the activity; setup then
            // runs create, start and resume.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app as the launcher does and returns the screen it ends on. */
    public static Activity launch() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // A one-element array lets the lambda store a value. peek leaves the intent queued, so
        // next() can still take and open it.
        Intent[] opened = new Intent[1];
        waitUntil(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null);
        return next();
    }

    /** The engine started as the service does, for tests that begin past the launcher. */
    public static void startEngine() {
        // startService only records the intent on the shadow application; runServices then creates
        // the service.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), OdioLibService.class));
        runServices();
    }

    /** An HTTPS MockWebServer with the build's localhost certificate, set as the app's account server. */
    public static MockWebServer accountServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The keystore path comes from the accountServer.keystore system property and is opened
        // with the fixed password above.
        try (FileInputStream in = new FileInputStream(System.getProperty("accountServer.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // Only the server key matters, so the trust managers and random source are left null and
        // take their defaults.
        context.init(kmf.getKeyManagers(), null, null);
        MockWebServer server = new MockWebServer();
        server.useHttps(context.getSocketFactory(), false);
        server.start();
        // serverHost points the app at this server's random port; commit writes synchronously, so
        // a launch right after sees it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("serverHost", "localhost:" + server.getPort()).commit();
        return server;
    }

    /** A service-code reply: the account JSON (a plain account with the given key/value overrides) encrypted. */
    public static MockResponse reply(String... overrides) {
        try {
            // The plain account every test starts from, before any overrides are applied.
            JSONObject account = new JSONObject().put("status", "true").put("switch", "sip.example.test")
                    .put("mediator", "localhost:5060").put("mode", "udp").put("url", "").put("serverNum", "tun.example.test")
                    .put("serverIP", "localhost").put("serverSig", "").put("serverMode", "Disabled").put("balance", "5")
                    .put("company", "Example Calls");
            // Overrides come in key/value pairs, and a null value removes the key: reply("switch",
            // null, "company", "New Co") drops switch and sets company. An odd count overruns the
            // array, and the catch turns that into an AssertionError.
            for (int i = 0; i < overrides.length; i += 2) {
                if (overrides[i + 1] == null) account.remove(overrides[i]);
                else account.put(overrides[i], overrides[i + 1]);
            }
            // The outer JSON carries status true plus the encrypted account text under data.
            return new MockResponse().setBody(new JSONObject().put("status", "true")
                    .put("data", AccountServer.encrypt(account.toString())).toString());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Ends what a test left running: the service, the engine and the app's static state. */
    public static void reset() {
        // These statics outlive a single test, so they go back to their starting values here along
        // with the service and the core.
        stopService();
        CoreHolder.destroy();
        LauncherActivity.callItems.clear();
        AppConstants.isIncomingCall = false;
        AppConstants.apiKey = null;
        AppConstants.companyName = "";
        Login.progressView = null;
    }
}
