/*
 * Runs sign-in end to end. setUp starts an HTTPS MockWebServer as the account server and launches
 * the app, which ends on Login on a fresh install. signIn queues one reply, fills the form and
 * clicks sign in. Tests then wait for the next activity or a toast, and check the request the
 * server recorded, the Linphone core's account and codecs, and the saved preferences. tearDown
 * shuts the server down and resets Host.
 */
package com.pelvelor.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.pelvelor.buzz.Libs.CoreHolder;
import com.pelvelor.buzz.helpers.AppPrefs;
import com.pelvelor.buzz.ui.home.Home;
import com.pelvelor.buzz.ui.login.Login;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sign in through Login, ResponseCallback and RegistrationRunnable. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private MockWebServer server;
    private Login login;

    @Before
    public void setUp() throws Exception {
        // The server must start before the launch so that serverHost already points at it.
        server = Host.accountServer();
        login = (Login) Host.launch();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        Host.reset();
    }

    private void signIn(String password, MockResponse reply) {
        // The reply is queued before the click, so the app's one request finds it.
        server.enqueue(reply);
        ((EditText) login.findViewById(R.id.edit_username)).setText("alice");
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        ((EditText) login.findViewById(R.id.edit_service_code)).setText("100100");
        login.findViewById(R.id.btn_sign_in).performClick();
        // The progress view must show at once, before any reply is handled.
        assertEquals(View.VISIBLE, Login.progressView.getVisibility());
    }

    @Test
    public void goodReplyCreatesTheAccountRegistersAndOpensHome() throws Exception {
        // The mode override makes the expected proxy end in transport=tcp.
        signIn("secret", Host.reply("mode", "tcp"));
        Host.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity home = Host.next();
        assertTrue(home instanceof Home);
        assertTrue(login.isFinishing());

        // The service code must go out both as the X-API-Key header and as the apiKey form field.
        RecordedRequest request = server.takeRequest();
        assertEquals("100100", request.getHeader("X-API-Key"));
        assertTrue(request.getBody().readUtf8().contains("apiKey=100100"));

        LinphoneCore core = CoreHolder.getCore();
        LinphoneProxyConfig account = core.getDefaultProxyConfig();
        // The identity is built from the username and the reply's switch, and the proxy from its
        // mediator and mode; the route must equal the proxy.
        assertEquals("sip:alice@sip.example.test", account.getIdentity());
        assertEquals("sip:localhost:5060;transport=tcp", account.getProxy());
        assertEquals(account.getProxy(), account.getRoute());
        // Of the codecs checked, only g729 stays enabled; pcmu, pcma and speex at 8000 and 16000
        // Hz are turned off.
        assertTrue(core.isPayloadTypeEnabled(core.findPayloadType("g729")));
        for (String codec : new String[] {"pcmu", "pcma"}) {
            assertFalse(core.isPayloadTypeEnabled(core.findPayloadType(codec)));
        }
        assertFalse(core.isPayloadTypeEnabled(core.findPayloadType("speex", 8000)));
        assertFalse(core.isPayloadTypeEnabled(core.findPayloadType("speex", 16000)));
        assertEquals("Example Calls", new AppPrefs(login).getCompany());
        assertTrue(new AppPrefs(login).isAccountSaved());
    }

    @Test
    public void failedRegistrationClearsTheAccount() {
        // An empty password with a good reply is expected to fail registration. That must leave no
        // proxy config, no accountSaved key, the progress hidden and Login open.
        signIn("", Host.reply());
        Host.waitUntil(() -> "RegistrationFailed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, CoreHolder.getCore().getProxyConfigList().length);
        assertFalse(new AppPrefs(login).prefs.contains("accountSaved"));
        assertEquals(View.GONE, Login.progressView.getVisibility());
        assertFalse(login.isFinishing());
    }

    @Test
    public void serverErrorShowsItsTextAndHidesTheProgress() {
        // This reply is plain JSON with status false; its error text must appear as the toast.
        signIn("secret", new MockResponse().setBody("{\"status\":\"false\",\"error\":\"Invalid service code\"}"));
        Host.waitUntil(() -> "Invalid service code".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, Login.progressView.getVisibility());
        assertEquals(0, CoreHolder.getCore().getProxyConfigList().length);
    }
}
