/*
 * Drives Home under Robolectric against a call engine started by Host, with a default SIP account
 * and a fake contacts provider installed before Home is built. The tests cover dialing and
 * logging, clearing the log, incoming calls and hang-up, device rotation, contact filtering and
 * the headset state. Each test inspects started activities through Robolectric shadows and reads
 * the engine, the static call list and the database directly. tearDown resets Host so that the
 * engine and shared state do not carry over between tests.
 */
package com.pelvelor.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvelor.buzz.Libs.BluetoothManager;
import com.pelvelor.buzz.Libs.CoreHolder;
import com.pelvelor.buzz.data.local.CallLogDbHelper;
import com.pelvelor.buzz.fragments.ContactsFragment;
import com.pelvelor.buzz.fragments.SettingsFragment;
import com.pelvelor.buzz.ui.calling.CallingScreen;
import com.pelvelor.buzz.ui.home.Home;
import com.pelvelor.buzz.ui.launcher.LauncherActivity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Calls, call events, rotation, the call log, contacts and the headset. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * The Robolectric application; started activities and broadcasts are checked through its
     * shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private LinphoneCore core;
    private ActivityController<Home> controller;
    private Home home;

    /** The phone's contacts, as the contacts provider answers the phone-number query. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"Alice", "+1 555 0100", "content://photo/1"});
            cursor.addRow(new Object[] {"Bob", "555-0199", null});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        // Granting the permission lets Home read the fake provider.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registered under the real contacts authority, so the app's contact queries reach this
        // class.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The engine must be running before Home is built, since setUp reads it straight after.
        Host.startEngine();
        core = CoreHolder.getCore();
        // A default account is configured so that placed calls have a proxy to go out through.
        LinphoneProxyConfig account = core.createProxyConfig("sip:alice@sip.example.test", "sip:localhost:5060", null, true);
        core.addProxyConfig(account);
        core.setDefaultProxyConfig(account);
        // setup() runs the activity lifecycle through to resume, so Home's views and fragments
        // exist before a test starts.
        controller = Robolectric.buildActivity(Home.class).setup();
        home = controller.get();
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    /**
     * Pops the next activity Home started and fails unless it is CallingScreen.
     */
    private Intent nextCallingScreen() {
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(CallingScreen.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void dialedNumberIsCleanedCalledShownAndLogged() {
        ((EditText) home.findViewById(R.id.edit_number)).setText("+1 (555) 010-2000");
        home.findViewById(R.id.btn_call).performClick();
        assertEquals("+15550102000", core.getCurrentCall().getRemoteAddress().getUserName());
        assertEquals("+15550102000", nextCallingScreen().getStringExtra("PhoneNumberofCalling"));
        // Index 0 holds the newest entry in both the list and the table.
        assertEquals("+15550102000", LauncherActivity.callItems.get(0).number);
        assertEquals("+15550102000", new CallLogDbHelper(app).readCalls().get(0).number);
    }

    @Test
    public void clearCallLogAsksThenEmptiesTheListAndTable() {
        // With an empty log, the clear action shows no dialog.
        home.findViewById(R.id.textview_clear_log).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        home.prepareCall("5550100", "Alice", null);
        home.findViewById(R.id.textview_clear_log).performClick();
        // After the tap, the entry is still there while the dialog waits for an answer.
        assertEquals(1, LauncherActivity.callItems.size());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_logout_yes).performClick();
        assertTrue(LauncherActivity.callItems.isEmpty());
        // The list, the settings adapter and the table must all be empty after confirming.
        assertEquals(0, SettingsFragment.adapter.getCount());
        assertTrue(new CallLogDbHelper(app).readCalls().isEmpty());
    }

    @Test
    public void incomingCallOpensTheCallingScreenAndHangUpEndsIt() {
        // A call placed first puts an incoming call on top of an active one.
        home.prepareCall("5550100", "Alice", null);
        nextCallingScreen();
        // The incoming call should make the app start an activity carrying a true Notification
        // extra.
        core.receiveCall("sip:5550123@sip.example.test");
        Intent notification = shadowOf(app).getNextStartedActivity();
        assertTrue(notification.getBooleanExtra("Notification", false));
        // Delivering that intent to Home should open the calling screen with the caller's user
        // part, "5550123".
        controller.newIntent(notification);
        Intent incoming = nextCallingScreen();
        assertEquals("5550123", incoming.getStringExtra("PhoneNumberofCalling"));

        CallingScreen screen = Robolectric.buildActivity(CallingScreen.class, incoming).setup().get();
        screen.findViewById(R.id.btn_hang_up).performClick();
        assertTrue(screen.isFinishing());
        // Hanging up ends only the current call, so one call remains.
        assertEquals(1, core.getCallsNb());
        // The remaining call opens the calling screen again; the loop then drains any other
        // started activities.
        nextCallingScreen();
        while (shadowOf(home).getNextStartedActivity() != null) continue;

        // Ending the last call must start no further screen.
        core.terminateCall(core.getCurrentCall());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void rotationReachesTheEngineTurnedTheOtherWayAndUpdatesVideoCalls() throws Exception {
        // A video call lets rotation changes also update the call.
        home.prepareCall("5550100", "Alice", null);
        LinphoneCall call = core.getCurrentCall();
        call.enableCamera(true);
        LinphoneCallParams video = new LinphoneCallParams();
        video.setVideoEnabled(true);
        core.updateCall(call, video);
        // The listener is private, so the test reads it by reflection.
        Field field = Home.class.getDeclaredField("orientationListener");
        field.setAccessible(true);
        android.view.OrientationEventListener listener = (android.view.OrientationEventListener) field.get(home);
        // 100 degrees must reach the engine as 270, turned the other way; the update count of 2
        // means updateCall made one update and this rotation made another.
        listener.onOrientationChanged(100);
        assertEquals(270, core.getDeviceRotation());
        assertEquals(2, call.getUpdateCount());
        // 320 rounds to 0 and 200 to 180, each adding an update; -1 (orientation unknown) keeps
        // 180 and adds none, which gives 4.
        listener.onOrientationChanged(320);
        assertEquals(0, core.getDeviceRotation());
        listener.onOrientationChanged(200);
        assertEquals(180, core.getDeviceRotation());
        listener.onOrientationChanged(-1);
        assertEquals(180, core.getDeviceRotation());
        assertEquals(4, call.getUpdateCount());
    }

    @Test
    public void contactsFilterByNameOrNumberAndATapPlacesTheCall() {
        // The adapter is static, so the test reaches it without going through the fragment.
        ContactsFragment.ContactsAdapter contacts = ContactsFragment.contactsAdapter;
        assertEquals(2, contacts.getCount());
        ((EditText) home.findViewById(R.id.edit_search)).setText("0199");
        assertEquals(1, contacts.getCount());
        assertEquals("Bob", contacts.getItem(0).name);
        // Name matching ignores case, so "ALI" finds the first contact.
        contacts.filter("ALI");
        assertEquals("Alice", contacts.getItem(0).name);
        ListView list = home.findViewById(R.id.list_contacts);
        // Tapping the first row must call the cleaned number "+15550100" and pass the contact's
        // name to the calling screen.
        list.performItemClick(null, 0, 0);
        assertEquals("+15550100", core.getCurrentCall().getRemoteAddress().getUserName());
        assertEquals("Alice", nextCallingScreen().getStringExtra("NameofCalling"));
    }

    @Test
    public void headsetConnectionIsTrackedFromTheBroadcasts() {
        // The shared instance must hold the application context, not an activity.
        BluetoothManager headset = BluetoothManager.getInstance();
        assertSame(app, headset.context);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
        // The broadcast may be handled later, so the test waits for the state instead of asserting
        // at once.
        Host.waitUntil(headset::isConnected);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED));
        // Disconnecting must clear the state again.
        Host.waitUntil(() -> !headset.isConnected());
        assertFalse(headset.isConnected());
    }
}
