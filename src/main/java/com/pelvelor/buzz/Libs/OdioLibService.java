package com.pelvelor.buzz.Libs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelvelor.buzz.fragments.DialerFragment;
import com.pelvelor.buzz.helpers.AppConstants;
import com.pelvelor.buzz.ui.home.Home;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;

/**
 * The call service: while it runs, CoreHolder holds the engine core. An incoming call brings Home
 * to the front with the "Notification" extra, which opens the calling screen.
 */
public class OdioLibService extends Service {
    private static volatile boolean running;
    private LinphoneCoreListenerBase listener;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        CoreHolder.create(this);
        BluetoothManager.getInstance().context = getApplicationContext();
        listener = new LinphoneCoreListenerBase() {
            @Override
            public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
                if (state == LinphoneCall.State.IncomingReceived) {
                    AppConstants.isIncomingCall = true;
                    LinphoneAddress from = call.getRemoteAddress();
                    DialerFragment.dialNumber = from.getUserName() != null ? from.getUserName() : from.asStringUriOnly();
                    startActivity(new Intent(OdioLibService.this, Home.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("Notification", true));
                } else if (state == LinphoneCall.State.OutgoingInit) {
                    AppConstants.isIncomingCall = false;
                }
            }
        };
        CoreHolder.getCore().addListener(listener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        LinphoneCore core = CoreHolder.getCore();
        if (core != null) core.removeListener(listener);
        CoreHolder.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
