/*
 * Tests how Home refreshes its account settings and balance against an HTTPS MockWebServer. setUp
 * starts the server and the engine, gives the core an old default account, and writes old settings
 * and the API key to preferences. A test queues a reply and triggers a sync, either by the
 * drawer's refresh row or by starting Home with launchStatus set. assertSynced then checks that
 * the preferences, the proxy config and the tunnel config hold the new values. The balance test
 * serves text through a dispatcher and reads AppConstants.balanceView.
 */
package com.pelvelor.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.pelvelor.buzz.Libs.CoreHolder;
import com.pelvelor.buzz.helpers.AppConstants;
import com.pelvelor.buzz.ui.home.Home;
import com.pelvelor.buzz.ui.launcher.LauncherActivity;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The balance, the drawer's refresh and the sync on start. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The default preferences, where the tests write old values and read the synced ones.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private MockWebServer server;
    private LinphoneCore core;

    @Before
    public void setUp() throws Exception {
        server = Host.accountServer();
        Host.startEngine();
        core = CoreHolder.getCore();
        // The old default account: a sync must replace it, and bad replies must leave it as it is.
        LinphoneProxyConfig account = core.createProxyConfig("sip:alice@old.test", "sip:old.test:5060;transport=udp", null, true);
        core.addProxyConfig(account);
        core.setDefaultProxyConfig(account);
        prefs.edit().putString("switch", "old.test").putString("mediator", "old.test:5060").putString("mode", "udp")
                .putString("serverNum", "old-tunnel").putString("apiKey", "100100").commit();
        // The key is set both in preferences and in the static field; assertSynced checks that it
        // is sent as X-API-Key.
        AppConstants.apiKey = "100100";
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        Host.reset();
    }

    /**
     * Key/value pairs handed to Host.reply as overrides, giving every synced field a new value.
     */
    private static final String[] NEW_SETTINGS = {"switch", "new.test", "mediator", "new.test:5070", "mode", "tcp",
            "serverNum", "new-tunnel", "serverIP", "new-ip", "serverMode", "enable", "company", "New Co", "url", "u"};

    private void assertSynced(TextView brand) throws Exception {
        // The brand name showing the new company marks the sync as handled; the remaining checks
        // read its results.
        Host.waitUntil(() -> "New Co".equals(brand.getText().toString()));
        assertEquals("new.test", prefs.getString("switch", null));
        assertEquals("u", prefs.getString("url", null));
        assertFalse(prefs.getBoolean("launchStatus", true));
        LinphoneProxyConfig account = core.getDefaultProxyConfig();
        assertEquals("sip:alice@new.test", account.getIdentity());
        assertEquals("sip:new.test:5070;transport=tcp", account.getProxy());
        // The tunnel host comes from serverNum, and port 443 is expected even though the reply
        // names no port.
        assertEquals("new-tunnel", core.getConfig().getString("tunnel", "host", null));
        assertEquals(443, core.getConfig().getInt("tunnel", "port", 0));
        // takeRequest returns the first recorded request, which is the sync call.
        assertEquals("100100", server.takeRequest().getHeader("X-API-Key"));
    }

    @Test
    public void refreshStoresAndPushesTheChangedSettings() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        server.enqueue(Host.reply(NEW_SETTINGS));
        home.findViewById(R.id.linear_refresh).performClick();
        assertSynced(home.findViewById(R.id.textview_brandName));
    }

    @Test
    public void refreshWithABadReplyChangesNothingAndAFailureGoesToTheLauncher() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Two bad replies: one decrypts to status false, and one lacks switch. Neither may change
        // the preferences or the account.
        server.enqueue(new MockResponse().setBody("{\"status\":\"true\",\"data\":\""
                + accountserver.AccountServer.encrypt("{\"status\":\"false\"}") + "\"}"));
        server.enqueue(Host.reply("switch", null, "company", "New Co"));
        for (int i = 0; i < 2; i++) {
            home.findViewById(R.id.linear_refresh).performClick();
            // Each refresh shows a loading dialog; waiting until it closes means that reply was
            // handled.
            Dialog loading = ShadowDialog.getLatestDialog();
            Host.waitUntil(() -> !loading.isShowing());
        }
        assertEquals("old.test", prefs.getString("switch", null));
        assertEquals("", prefs.getString("company", ""));
        assertEquals("sip:alice@old.test", core.getDefaultProxyConfig().getIdentity());

        // With the server shut down the request fails, and Home must finish and ask for
        // LauncherActivity.
        server.shutdown();
        home.findViewById(R.id.linear_refresh).performClick();
        Host.waitUntil(() -> home.isFinishing());
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startSyncsOnceWhenTheLaunchFlagIsSet() throws Exception {
        // launchStatus set before Home starts makes its start run the sync once; assertSynced then
        // finds the flag cleared.
        prefs.edit().putBoolean("launchStatus", true).commit();
        server.enqueue(Host.reply(NEW_SETTINGS));
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertSynced(home.findViewById(R.id.textview_brandName));
    }

    @Test
    public void balanceShowsTheCleanedNumberAndTheStoredOneOnAlternateResumes() {
        // Each case pairs the raw balance body with the text expected on screen: "$12.50 credit"
        // shows 12.5, and "???" shows 0.00.
        String[][] cases = {{"12.5$", "12.5"}, {"Invalid Account", "0.00"}, {"$12.50 credit", "12.5"}, {"???", "0.00"}};
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The url "/b" plus apiPath "/0" gives the path "/b/0"; charAt(3) is the digit
                // after "/b/", which picks the case. Only single digits work.
                return new MockResponse().setBody(cases[request.getPath().charAt(3) - '0'][0]);
            }
        });
        prefs.edit().putString("url", server.url("/b").toString()).putString("apiPath", "/0").commit();
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        // Home's start is expected to make two requests here and to show the first case's 12.5.
        Host.waitUntil(() -> server.getRequestCount() == 2 && "12.5".equals(AppConstants.balanceView.getText().toString()));
        for (int i = 1; i < cases.length; i++) {
            prefs.edit().putString("apiPath", "/" + i).commit();
            // FetchBalanceTask is run directly after each apiPath change, one request per case.
            home.new FetchBalanceTask().execute();
            String expected = cases[i][1];
            Host.waitUntil(() -> expected.equals(AppConstants.balanceView.getText().toString()));
        }
        // The text is blanked so that the resume below must set it.
        AppConstants.balanceView.setText("");
        controller.pause().resume();
        assertEquals("0.00", AppConstants.balanceView.getText().toString());
        // This resume shows the stored 0.00 without a request, so the count stays at 2 from the
        // start plus 3 from the loop.
        assertEquals(4 + 1, server.getRequestCount());
    }
}
