package com.pelvelor.buzz.Libs;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pelvelor.buzz.R;
import com.pelvelor.buzz.data.local.CallLogDbHelper;
import com.pelvelor.buzz.fragments.SettingsFragment;
import com.pelvelor.buzz.model.CallRecord;
import com.pelvelor.buzz.ui.launcher.LauncherActivity;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.mediastream.Log;

/**
 * Holds the one call engine core. OdioLibService creates it when it starts and destroys it when
 * it stops; in between, isReady() is true.
 */
public final class CoreHolder {
    private static final CoreHolder instance = new CoreHolder();
    private static final SipClient sipClient = new SipClient();
    private static volatile LinphoneCore core;
    private static volatile Context context;

    private CoreHolder() {
    }

    /** Makes the core for this Context; a core left from before is destroyed first. */
    public static synchronized void create(Context ctx) {
        destroy();
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
        core = LinphoneCoreFactory.instance().createLinphoneCore(context);
    }

    public static synchronized void destroy() {
        if (core != null) {
            core.destroy();
            core = null;
        }
    }

    public static boolean isReady() {
        return core != null;
    }

    public static LinphoneCore getCore() {
        return core;
    }

    public static LinphoneCore getCoreIfAvailable() {
        return core;
    }

    /** The core: calls are counted, listed and rotated on it. */
    public static LinphoneCore getCallController() {
        return core;
    }

    public static CoreHolder getInstance() {
        return instance;
    }

    /** The app's name and version, such as "Buzz/1.0". */
    public String getUserAgent() {
        Context c = context;
        if (c == null) return "Buzz";
        String name = c.getString(R.string.app_name);
        try {
            return name + "/" + c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return name;
        }
    }

    public static SipClient getSipClient() {
        return sipClient;
    }

    /** Places calls through the core and writes them to the call log. */
    public static final class SipClient {
        private SipClient() {
        }

        /**
         * Invites sip:number@(the default account's domain) with the display name, then records the
         * call in the call_log table and at the front of LauncherActivity.callItems. Without a core
         * or a default account nothing is placed or recorded.
         */
        public void placeCall(String number, String displayName) {
            LinphoneCore lc = core;
            LinphoneProxyConfig cfg = lc == null ? null : lc.getDefaultProxyConfig();
            String domain = cfg == null ? null : cfg.getDomain();
            if (domain == null) {
                Log.w("placeCall: no core or no default account, call to", number, "not placed");
                return;
            }
            try {
                LinphoneAddress to = LinphoneCoreFactory.instance().createLinphoneAddress("sip:" + number + "@" + domain);
                to.setDisplayName(displayName);
                lc.invite(to);
            } catch (LinphoneCoreException e) {
                Log.w("placeCall: cannot call", number, e);
                return;
            }
            CallRecord record = new CallRecord(number, displayName, System.currentTimeMillis());
            CallLogDbHelper db = new CallLogDbHelper(context);
            db.insertCall(record);
            db.close();
            LauncherActivity.callItems.add(0, record);
            if (SettingsFragment.adapter != null) SettingsFragment.adapter.notifyDataSetChanged();
        }
    }
}
