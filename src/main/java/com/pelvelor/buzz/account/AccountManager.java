/*
 * Holds per-login state shared by the account classes: ResponseCallback fills its server fields
 * and writes through settings, and the registration runnables read context, listener and settings
 * from it. It can also delete every SIP account through SipManager.
 */
package com.pelvelor.buzz.account;

import android.content.Context;

import com.pelvelor.buzz.Libs.SipManager;

import com.pelvelor.buzz.helpers.AppPrefs;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCoreListenerBase;

public final class AccountManager {
    /**
     * Must be the Login activity by the time RegistrationRunnable's listener fires, because the
     * listener casts it to Login.
     */
    public Context context;
    public String accountId;

    SipManager manager = SipManager.getInstance();
    String dialCode = "";
    String url = "";
    String switchState = null;

    boolean overheadEnabled = false;
    String overheadDomain = null;
    String mediator = null;
    String mode = null;
    String serverNum = null;
    String serverIp = null;
    String serverMode = null;

    public AccountManager(Context context, String accountId) {
        this.context = context;
        this.accountId = accountId;
    }

    private String proxyHost = null;
    private String proxyPort = null;
    private String registerFlag = null;
    private String transportMode = null;

    private String cachedFlag = "false";

    boolean adEnabled = false;
    String balance = null;
    String tunnelSip = null;
    LinphoneAddress address;
    LinphoneCoreListenerBase listener;

    /**
     * Not set by the constructor; assign it before ResponseCallback or the registration listener
     * use it.
     */
    public AppPrefs settings;

    // CLEAR MULTIPLE ACCOUNTS
    public static void clearAccounts() {
        // The count is read once, and a failing delete is swallowed so the loop still tries every
        // index.
        int accounts_count = SipManager.getAccountCount();
        for (int i = 0; i < accounts_count; i++) {
            try {
                SipManager.deleteAccount(i);
            } catch (Exception e) {
            }
        }
    }

}
