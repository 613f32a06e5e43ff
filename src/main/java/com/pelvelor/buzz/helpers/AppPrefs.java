/*
 * Reads and writes the app's saved settings, one key per value, in the default SharedPreferences
 * file. Login, the launcher and the account screens all read and write the same file through
 * separate AppPrefs instances. Each write opens a fresh editor and commits it at once, so a value
 * is on disk before the setter returns and another instance sees it straight away. Two getters
 * have fallbacks: the server host falls back to a resource and the tunnel port falls back to a
 * fixed number.
 */
package com.pelvelor.buzz.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvelor.buzz.R;

/**
 * The app's saved settings, over the default SharedPreferences. Where two names are used for one
 * value (for example setUrl and setBaseUrl), one key holds it: the second name calls the first.
 * String getters answer "" when the value is unset. Every write is committed at once.
 */
public class AppPrefs {
    /**
     * The key strings are the names stored on disk, so renaming one loses any value saved under
     * the old string.
     */
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_API_KEY = "apiKey";
    private static final String KEY_ACCOUNT_SAVED = "accountSaved";
    private static final String KEY_LOGGED_OUT = "loggedOut";
    /**
     * The constant's name and its stored string differ; only the string "launchStatus" decides
     * which saved value is read.
     */
    private static final String KEY_SYNCING = "launchStatus";
    private static final String KEY_COMPANY = "company";
    private static final String KEY_BALANCE = "balance";
    private static final String KEY_AD_STATUS = "adStatus";
    private static final String KEY_OVERHEAD_STATUS = "overheadStatus";
    private static final String KEY_OVERHEAD_DOMAIN = "overheadDomain";
    private static final String KEY_DIALER_STATE = "dialerState";
    private static final String KEY_URL = "url";
    private static final String KEY_API_PATH = "apiPath";
    private static final String KEY_SERVER_HOST = "serverHost";
    private static final String KEY_SERVER_NUM = "serverNum";
    private static final String KEY_SERVER_IP = "serverIP";
    private static final String KEY_SERVER_MODE = "serverMode";
    private static final String KEY_SERVER_PORT = "serverPort";
    /**
     * This key holds the SIP domain, and KEY_MEDIATOR and KEY_MODE hold the proxy and transport,
     * as the setter comments below state.
     */
    private static final String KEY_SWITCH = "switch";
    private static final String KEY_MEDIATOR = "mediator";
    private static final String KEY_MODE = "mode";

    /**
     * Kept as a string because the port is stored and returned as a string, not parsed.
     */
    private static final String DEFAULT_SERVER_PORT = "443";

    /**
     * Needed only by getServerHost to read the server_host resource.
     */
    private final Context context;
    /** prefs and preferences are the same SharedPreferences. */
    public SharedPreferences prefs;
    /**
     * Both public fields point to one object, so a caller using either one sees the same values.
     */
    public SharedPreferences preferences;
    /**
     * Reassigned by every write, so after any setter it refers to that setter's already-committed
     * editor.
     */
    public SharedPreferences.Editor editor;

    public AppPrefs(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        preferences = prefs;
        editor = preferences.edit();
    }

    private String getString(String key) {
        // Every string getter goes through here, so an unset key reads as "" and never as null.
        return preferences.getString(key, "");
    }

    private void putString(String key, String value) {
        // A new editor for each write means one setter's change is never carried into another
        // setter's commit.
        editor = preferences.edit();
        editor.putString(key, value);
        // commit() writes synchronously before returning; its boolean result is ignored here.
        editor.commit();
    }

    private void putBoolean(String key, boolean value) {
        editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    // Sign-in

    public String getUsername() {
        return getString(KEY_USERNAME);
    }

    public void setUsername(String username) {
        putString(KEY_USERNAME, username);
    }

    public String getPassword() {
        return getString(KEY_PASSWORD);
    }

    public void setPassword(String password) {
        putString(KEY_PASSWORD, password);
    }

    /** The service code. */
    public String getApiKey() {
        return getString(KEY_API_KEY);
    }

    public void setApiKey(String apiKey) {
        putString(KEY_API_KEY, apiKey);
    }

    public boolean isAccountSaved() {
        // Reads false until the flag has been written, and again after it is removed.
        return preferences.getBoolean(KEY_ACCOUNT_SAVED, false);
    }

    /** null removes the flag. */
    public void setAccountSaved(Boolean saved) {
        editor = preferences.edit();
        if (saved == null) {
            editor.remove(KEY_ACCOUNT_SAVED);
        } else {
            editor.putBoolean(KEY_ACCOUNT_SAVED, saved);
        }
        editor.commit();
    }

    public void setLoggedOut(boolean loggedOut) {
        putBoolean(KEY_LOGGED_OUT, loggedOut);
    }

    /** The "launchStatus" flag: Home.onStart syncs with the account server while it is set. */
    public void setSyncing(boolean syncing) {
        putBoolean(KEY_SYNCING, syncing);
    }

    // Account values from the account server

    public String getCompany() {
        return getString(KEY_COMPANY);
    }

    public void setCompany(String company) {
        putString(KEY_COMPANY, company);
    }

    public String getBalance() {
        return getString(KEY_BALANCE);
    }

    public void setBalance(String balance) {
        putString(KEY_BALANCE, balance);
    }

    /** The balance shown in Home's header; the same key as setBalance. */
    public void setBalanceText(String balanceText) {
        setBalance(balanceText);
    }

    public void setAdEnabled(boolean adEnabled) {
        putBoolean(KEY_AD_STATUS, adEnabled);
    }

    public void setOverheadEnabled(boolean overheadEnabled) {
        putBoolean(KEY_OVERHEAD_STATUS, overheadEnabled);
    }

    public void setOverheadDomain(String overheadDomain) {
        putString(KEY_OVERHEAD_DOMAIN, overheadDomain);
    }

    public void setDialerState(String dialerState) {
        putString(KEY_DIALER_STATE, dialerState);
    }

    // Servers

    /** The account-server host (host:port): the "serverHost" setting, else the server_host resource. */
    public String getServerHost() {
        // The default is null here rather than "", so that an unset key and a blank one both reach
        // the fallback below.
        String host = preferences.getString(KEY_SERVER_HOST, null);
        // A value of only spaces, such as "  ", also counts as unset and gives the server_host
        // resource.
        if (host == null || host.trim().length() == 0) {
            return context.getString(R.string.server_host);
        }
        return host;
    }

    /** The balance URL. */
    public void setUrl(String url) {
        putString(KEY_URL, url);
    }

    public void setBaseUrl(String baseUrl) {
        setUrl(baseUrl);
    }

    public String getBaseUrl() {
        return getString(KEY_URL);
    }

    /** Joined to the base URL for the balance request; "" unless set. */
    public String getApiPath() {
        return getString(KEY_API_PATH);
    }

    /** The tunnel host. */
    public void setServerNum(String serverNum) {
        putString(KEY_SERVER_NUM, serverNum);
    }

    public void setServerNumber(String serverNumber) {
        setServerNum(serverNumber);
    }

    public String getServerNumber() {
        return getString(KEY_SERVER_NUM);
    }

    public String getTunnelHost() {
        return getServerNumber();
    }

    public void setServerIp(String serverIp) {
        putString(KEY_SERVER_IP, serverIp);
    }

    /** The tunnel mode. */
    public void setServerMode(String serverMode) {
        putString(KEY_SERVER_MODE, serverMode);
    }

    public String getServerMode() {
        return getString(KEY_SERVER_MODE);
    }

    public String getTunnelMode() {
        return getServerMode();
    }

    /** The tunnel port, a number ("443" unless set). */
    public String getServerPort() {
        // The same rule as getServerHost: an unset, empty or blank value gives "443", and any
        // other text, such as "8443", is returned unchanged.
        String port = preferences.getString(KEY_SERVER_PORT, null);
        if (port == null || port.trim().length() == 0) {
            return DEFAULT_SERVER_PORT;
        }
        return port;
    }

    public String getTunnelPort() {
        return getServerPort();
    }

    /** The SIP domain. */
    public void setSwitch(String switchStatus) {
        putString(KEY_SWITCH, switchStatus);
    }

    public void setSwitchStatus(String switchStatus) {
        setSwitch(switchStatus);
    }

    public String getSwitchStatus() {
        return getString(KEY_SWITCH);
    }

    public String getDomain() {
        return getSwitchStatus();
    }

    /** The SIP proxy. */
    public void setMediator(String mediator) {
        putString(KEY_MEDIATOR, mediator);
    }

    public void setMediatorServer(String mediatorServer) {
        setMediator(mediatorServer);
    }

    public String getMediatorServer() {
        return getString(KEY_MEDIATOR);
    }

    public String getProxy() {
        return getMediatorServer();
    }

    /** The SIP transport. */
    public void setMode(String mode) {
        putString(KEY_MODE, mode);
    }

    public void setCallMode(String callMode) {
        setMode(callMode);
    }

    public String getCallMode() {
        return getString(KEY_MODE);
    }

    public String getTransport() {
        return getCallMode();
    }
}
