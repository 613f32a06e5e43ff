package com.pelvelor.buzz.Libs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Tracks whether a Bluetooth headset is connected: startListening() reads the current state, and
 * the broadcasts Home registers this receiver for (headset connection, SCO audio) update it.
 */
public class BluetoothManager extends BroadcastReceiver {
    private static BluetoothManager instance;

    /** Set by OdioLibService; Home registers this receiver on it. */
    public Context context;
    private volatile boolean connected;

    public static synchronized BluetoothManager getInstance() {
        if (instance == null) instance = new BluetoothManager();
        return instance;
    }

    private BluetoothAdapter adapter() {
        if (context == null) return null;
        android.bluetooth.BluetoothManager bm =
                (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bm == null ? null : bm.getAdapter();
    }

    /** A context was given and the device has a Bluetooth adapter. */
    public boolean isReady() {
        return adapter() != null;
    }

    /** Reads the headset profile's current connection state. */
    public void startListening() {
        BluetoothAdapter adapter = adapter();
        if (adapter == null) return;
        try {
            connected = adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            // Without the Bluetooth permission the last known state is kept.
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
            connected = state == BluetoothAdapter.STATE_CONNECTED;
        } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) connected = true;
            else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) connected = false;
        }
    }

    public boolean isConnected() {
        return connected;
    }
}
