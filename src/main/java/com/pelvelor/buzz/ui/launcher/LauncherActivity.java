/*
 * Runs first at app start. It loads the call log into a shared static list, copies the saved
 * service code into AppConstants and starts the call service if it is not running. It then polls
 * CoreHolder on the main thread every 100 ms. Once the engine is ready, it sets the sync flag and
 * opens Home (passing along this intent's extras) when an account is saved, or Login otherwise,
 * and then closes itself.
 */
package com.pelvelor.buzz.ui.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.pelvelor.buzz.R;
import com.pelvelor.buzz.Libs.CoreHolder;
import com.pelvelor.buzz.Libs.OdioLibService;
import com.pelvelor.buzz.data.local.CallLogDbHelper;
import com.pelvelor.buzz.helpers.AppConstants;
import com.pelvelor.buzz.helpers.AppPrefs;
import com.pelvelor.buzz.model.CallRecord;
import com.pelvelor.buzz.ui.home.Home;
import com.pelvelor.buzz.ui.login.Login;

import java.util.ArrayList;

/**
 * The app's start: starts the call service, waits until the call engine is ready, then opens Home
 * when an account is saved, else Login.
 */
public class LauncherActivity extends AppCompatActivity
{
    /** The call log, read from the call_log table at each start. */
    public static ArrayList<CallRecord> callItems = new ArrayList<>();

    /**
     * Polling delay in milliseconds; there is no limit on the number of attempts, so waiting
     * continues until the engine is ready or the activity is destroyed.
     */
    private static final long POLL_DELAY_MS = 100;

    /**
     * Bound to the main looper, so waitForCore, and therefore onCoreReady, always run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AppPrefs prefs;

    /**
     * Re-posts itself until CoreHolder reports ready; onCoreReady runs once, on the first poll
     * that sees the engine ready.
     */
    private final Runnable waitForCore = new Runnable() {
        @Override
        public void run() {
            if (CoreHolder.isReady()) {
                onCoreReady();
            } else {
                handler.postDelayed(this, POLL_DELAY_MS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        // Firebase is initialised here, before any other screen opens.
        FirebaseApp.initializeApp(this);

        // The same list object is kept, so adapters holding it see the new rows.
        callItems.clear();
        CallLogDbHelper callLog = new CallLogDbHelper(this);
        callItems.addAll(callLog.readCalls());
        // The helper is closed straight after reading, since the rows have already been copied
        // into callItems.
        callLog.close();

        prefs = new AppPrefs(this);
        // Later screens read the service code from AppConstants rather than from the saved
        // settings.
        AppConstants.apiKey = prefs.getApiKey();

        // The isRunning check stops a second launch from starting the service again.
        if (!OdioLibService.isRunning()) {
            startService(new Intent(this, OdioLibService.class));
        }

        // The first check runs on the next main-loop pass, not inside onCreate.
        handler.post(waitForCore);
    }

    private void onCoreReady()
    {
        // Home.onStart syncs the server settings once per launch when this flag is set.
        prefs.setSyncing(true);

        Intent next;
        if (prefs.isAccountSaved()) {
            next = new Intent(this, Home.class);
            // Home sends itself here with its own intent when the engine is not ready; its extras
            // (such as "Notification") go back to it.
            if (getIntent().getExtras() != null) {
                next.putExtras(getIntent().getExtras());
            }
        } else {
            next = new Intent(this, Login.class);
        }
        startActivity(next);
        // Finishing removes the launcher from the back stack, so Back from Home or Login does not
        // return here.
        finish();
    }

    @Override
    protected void onDestroy()
    {
        // Removes a pending poll, so onCoreReady cannot run after the activity has been destroyed.
        handler.removeCallbacks(waitForCore);
        super.onDestroy();
    }
}
