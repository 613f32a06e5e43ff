/*
 * Handles the login server's reply: it reads the body, checks an outer status, decrypts the "data"
 * field and checks an inner status before storing server settings on the AccountManager and in
 * AppPrefs. When there are no SIP accounts yet, it applies one-time core settings, builds a proxy
 * config and auth info from the stored credentials, and schedules RegistrationRunnable and
 * RefreshRunnable; otherwise it pushes the stored domain, proxy and transport into SipManager.
 * Each failure path hides Login's progress view and, in most cases, shows a toast.
 */
package com.pelvelor.buzz.account;

import okhttp3.ResponseBody;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.pelvelor.buzz.R;
import com.pelvelor.buzz.Libs.OdioLibService;
import com.pelvelor.buzz.Libs.SipManager;
import com.pelvelor.buzz.Libs.CoreHolder;
import com.pelvelor.buzz.crypto.CryptoUtils;
import com.pelvelor.buzz.helpers.AppConstants;
import com.pelvelor.buzz.helpers.AppPrefs;
import com.pelvelor.buzz.ui.login.Login;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneNatPolicy;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PayloadType;
import org.linphone.mediastream.Log;
import org.linphone.mediastream.Version;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class ResponseCallback implements Callback<ResponseBody> {
    final AccountManager accountManager;

    public ResponseCallback(AccountManager accountManager) {
        this.accountManager = accountManager;
    }

    @Override
    public final void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        String resp_string;
        try {
            // A null body or read error leaves resp_string as "NULL", which is not empty, so it
            // reaches the JSON parse below, throws JSONException and ends in the outer catch that
            // only hides the progress view.
            resp_string = new String(response.body().bytes());
        } catch (Exception e) {
            e.printStackTrace();
            resp_string = "NULL";
        }
        // Empty text skips all handling, leaving the progress view as it was.
        if (!TextUtils.isEmpty(resp_string)) {
            JSONObject object;
            try {
                object = new JSONObject(resp_string);

                // The outer status must be the text "true" in any letter case; a missing key
                // throws into the outer catch.
                String response_status = object.getString("status");
                if (response_status.equalsIgnoreCase("true")) {
                    resp_string = object.getString("data");
                    // The "data" field is not plain JSON. It only parses after
                    // CryptoUtils.decrypt.
                    resp_string = CryptoUtils.decrypt(resp_string);

                    try {
                        JSONObject data_object = new JSONObject(resp_string);

                        // Reuses response_status for the inner status; the else-if further down
                        // reads "status" again rather than this variable.
                        response_status = data_object.getString("status");
                        if (response_status.equalsIgnoreCase("true")) {
                            // All eight keys are required. A missing one throws JSONException into
                            // the inner catch, which hides the progress view and tells the user;
                            // nothing is persisted.
                            accountManager.switchState = data_object.getString("switch");
                            accountManager.mediator = data_object.getString("mediator");
                            accountManager.mode = data_object.getString("mode");
                            accountManager.url = data_object.getString("url");
                            accountManager.serverNum = data_object.getString("serverNum");
                            accountManager.serverIp = data_object.getString("serverIP");
                            accountManager.tunnelSip = data_object.getString("serverSig");
                            accountManager.serverMode = data_object.getString("serverMode");

                            // ad_status is optional; when absent, adEnabled keeps its earlier
                            // value, initially false, and that value is still persisted below.
                            if (data_object.has("ad_status")) {
                                accountManager.adEnabled = data_object.getBoolean("ad_status");
                            }
                            // overhead_domain is read only when overhead_status is present and
                            // true; a false status is still saved, leaving the stored domain as it
                            // was.
                            if (data_object.has("overhead_status")) {
                                accountManager.overheadEnabled = data_object.getBoolean("overhead_status");
                                accountManager.settings.setOverheadEnabled(accountManager.overheadEnabled);
                                if (data_object.has("overhead_domain")) {
                                    if (accountManager.overheadEnabled) {
                                        accountManager.overheadDomain = data_object.getString("overhead_domain");
                                        accountManager.settings.setOverheadDomain(accountManager.overheadDomain);
                                    }
                                }
                            }

                            // Normalises the server wording: "Enabled" becomes "enable" and
                            // "Disabled" becomes "disable", ignoring case; any other value is kept
                            // unchanged and later matches neither tunnel branch.
                            if (accountManager.serverMode.equalsIgnoreCase("Enabled")) {
                                accountManager.serverMode = "enable";
                            } else if (accountManager.serverMode.equalsIgnoreCase("Disabled")) {
                                accountManager.serverMode = "disable";
                            }
                            // An empty serverSig is stored as "false".
                            if (accountManager.tunnelSip.equalsIgnoreCase("")) {
                                accountManager.tunnelSip = "false";
                            }
                            // balance and company are required as well; if either is missing,
                            // JSONException is thrown after the fields above are set on the
                            // AccountManager and after any overhead values were already saved.
                            accountManager.balance = data_object.getString("balance");
                            // The company value goes both to the static AppConstants.companyName and
                            // to settings.
                            AppConstants.companyName = data_object.getString("company");

                            accountManager.settings.setCompany(data_object.getString("company"));

                            accountManager.settings.setAdEnabled(accountManager.adEnabled);

                            // PERSIST SERVER SETTINGS
                            accountManager.settings.setSwitch(accountManager.switchState);
                            accountManager.settings.setMediator(accountManager.mediator);
                            accountManager.settings.setMode(accountManager.mode);
                            accountManager.settings.setServerNum(accountManager.serverNum);
                            accountManager.settings.setServerIp(accountManager.serverIp);
                            AppPrefs prefs = accountManager.settings;
                            // Writes tunnelSip directly through the shared editor and commit,
                            // which saves synchronously, instead of through an AppPrefs setter.
                            prefs.editor = prefs.preferences.edit();
                            prefs.editor.putString("tunnelSip", accountManager.tunnelSip);
                            prefs.editor.commit();
                            accountManager.settings.setUrl(accountManager.url);
                            accountManager.settings.setServerMode(accountManager.serverMode);

                            accountManager.settings.setBalance(accountManager.balance);
                            // Both branches clear the tunnel first; only "enable" sets host and
                            // port, and the stored port must be a decimal integer or parseInt
                            // throws NumberFormatException out of onResponse.
                            if (accountManager.serverMode.equalsIgnoreCase("enable")) {
                                accountManager.manager.clearTunnel();
                                accountManager.manager.setTunnelHost(accountManager.settings.getTunnelHost());
                                accountManager.manager.setTunnelPort(Integer.parseInt(accountManager.settings.getTunnelPort()));
                                // Tunnel mode is read from settings in both branches; serverMode
                                // itself is only persisted, never passed to SipManager.
                                accountManager.manager.setTunnelMode(accountManager.settings.getTunnelMode());
                            } else if (accountManager.serverMode.equalsIgnoreCase("disable")) {
                                accountManager.manager.clearTunnel();
                                accountManager.manager.setTunnelMode(accountManager.settings.getTunnelMode());
                            }


                            // switchState holds the "switch" value, which is used below as the SIP
                            // domain.
                            if (accountManager.switchState != null) {
                                // Zero SIP accounts marks a first login: one-time core settings
                                // and a new proxy config follow. Otherwise the stored domain,
                                // proxy and transport are reapplied to SipManager.
                                if (SipManager.getAccountCount() == 0) {
                                    // ANDROID VALUES NEED TO CALL ONLY ONE TIME
                                    try {
                                        // Everything in this try depends on the core; a null core
                                        // throws NullPointerException, which skips the remaining
                                        // one-time settings while account creation below still
                                        // runs.
                                        accountManager.manager.getConfig().setBool("app", "auto_start", false);
                                        LinphoneCore mLinphoneCore = CoreHolder.getCoreIfAvailable();
                                        // Codec preferences: g729 is enabled, and both speex
                                        // rates, pcmu and pcma are disabled; each call has its own
                                        // catch so that one failure does not stop the rest.
                                        PayloadType pt = mLinphoneCore.findPayloadType("g729");
                                        try {
                                            mLinphoneCore.enablePayloadType(pt, true);
                                        } catch (LinphoneCoreException e) {
                                            e.printStackTrace();
                                        }
                                        // disable speex
                                        PayloadType pt1 = mLinphoneCore.findPayloadType("speex", 8000);
                                        try {
                                            mLinphoneCore.enablePayloadType(pt1, false);
                                        } catch (LinphoneCoreException e) {
                                            e.printStackTrace();
                                        }
                                        // disable speex
                                        PayloadType pt2 = mLinphoneCore.findPayloadType("speex", 16000);
                                        try {
                                            mLinphoneCore.enablePayloadType(pt2, false);
                                        } catch (LinphoneCoreException e) {
                                            e.printStackTrace();
                                        }

                                        PayloadType pt3 = mLinphoneCore.findPayloadType("pcmu");
                                        try {
                                            mLinphoneCore.enablePayloadType(pt3, false);
                                        } catch (LinphoneCoreException e) {
                                            e.printStackTrace();
                                        }

                                        PayloadType pt4 = mLinphoneCore.findPayloadType("pcma");
                                        try {
                                            mLinphoneCore.enablePayloadType(pt4, false);
                                        } catch (LinphoneCoreException e) {
                                            e.printStackTrace();
                                        }

                                        // The user agent comes from CoreHolder, with an empty
                                        // version string.
                                        mLinphoneCore.setUserAgent(CoreHolder.getInstance().getUserAgent(), "");

                                        // Low-performance mode is chosen for SDKs below Jelly Bean
                                        // or for a CPU that the library reports as not fast.
                                        if (Version.sdkStrictlyBelow(Build.VERSION_CODES.JELLY_BEAN) || !Version.hasFastCpu()) {
                                            SipManager.setLowPerformanceMode(true);
                                        } else {
                                            SipManager.setLowPerformanceMode(false);
                                        }

                                        // DTMF is sent as RFC 2833 events, and IPv6 is turned off.
                                        SipManager.getLinphoneCore().setUseRfc2833ForDtmfs(true);

                                        SipManager.getLinphoneCore().enableIpv6(false);
                                        // Reuses the core's NAT policy, or creates one when none
                                        // exists, then turns UPnP off on it.
                                        LinphoneNatPolicy sip_nat_policy = SipManager.getLinphoneCore().getNatPolicy();
                                        if (sip_nat_policy == null) {
                                            sip_nat_policy = SipManager.getLinphoneCore().createNatPolicy();
                                        }
                                        sip_nat_policy.enableUpnp(false);
                                        SipManager.getLinphoneCore().setNatPolicy(sip_nat_policy);
                                        // wifi_only false, no firewall policy and background_mode
                                        // true are set alongside the transport ports.
                                        accountManager.manager.getConfig().setBool("app", "wifi_only", false);
                                        mLinphoneCore.setFirewallPolicy(LinphoneCore.FirewallPolicy.NoFirewall);
                                        accountManager.manager.getConfig().setBool("app", "random_port", true);
                                        // Setting -1 on every signalling transport, together with
                                        // random_port true above, lets the core pick random local
                                        // ports.
                                        LinphoneCore.Transports transports = SipManager.getLinphoneCore().getSignalingTransportPorts();
                                        transports.udp = -1;
                                        transports.tcp = -1;
                                        transports.tls = -1;
                                        SipManager.getLinphoneCore().setSignalingTransportPorts(transports);
                                        accountManager.manager.getConfig().setBool("app", "background_mode", true);
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                    // SIP ACCOUNT CONFIGURATION IS CALLED
                                    String username = accountManager.settings.getUsername();
                                    String password = accountManager.settings.getPassword();
                                    final String domain = accountManager.switchState;
                                    final String mediator = accountManager.mediator;
                                    final String transport = accountManager.mode;

                                    // For username u and domain d this gives "sip:u@d"; a parse
                                    // failure is only printed and leaves address unchanged.
                                    String address = "sip:" + username + '@' + domain;
                                    try {
                                        accountManager.address = LinphoneCoreFactory.instance().createLinphoneAddress(address);
                                    } catch (LinphoneCoreException e) {
                                        e.printStackTrace();
                                    }
                                    // UDP is the default; "udp", "tcp" or "tls" in any letter case
                                    // select that transport, and any other mode stays UDP.
                                    LinphoneAddress.TransportType type = LinphoneAddress.TransportType.LinphoneTransportUdp;
                                    if (transport.equalsIgnoreCase("udp")) {
                                        type = LinphoneAddress.TransportType.LinphoneTransportUdp;
                                    } else if (transport.equalsIgnoreCase("tcp")) {
                                        type = LinphoneAddress.TransportType.LinphoneTransportTcp;
                                    } else if (transport.equalsIgnoreCase("tls")) {
                                        type = LinphoneAddress.TransportType.LinphoneTransportTls;
                                    }

                                    // The builder wraps CoreHolder.getCore() rather than the
                                    // possibly null getCoreIfAvailable() value, and all later
                                    // config calls go to builder.core.
                                    SipManager.AccountBuilder builder = new SipManager.AccountBuilder(CoreHolder.getCore());
                                    builder.username = username;
                                    builder.password = password;
                                    builder.domain = domain;
                                    // With an empty mediator no proxy config or auth info is
                                    // added, yet the service restart, both delayed runnables and
                                    // the saved flag below still happen.
                                    if (!TextUtils.isEmpty(mediator)) {
                                        builder.proxy = mediator;
                                        builder.outboundProxy = true;
                                        builder.registerEnabled = true;
                                        builder.avpfEnabled = false;
                                        builder.avpfRRInterval = 5;
                                        builder.transport = type;
                                        // save the account as a proxy config with its auth info
                                        try {
                                            Log.e("Save New Account", "");
                                            // Both username and domain must be non-empty;
                                            // otherwise only a warning is logged.
                                            if (builder.username != null && builder.username.length() > 0
                                                    && builder.domain != null && builder.domain.length() > 0) {
                                                String identity = "sip:" + builder.username + "@" + builder.domain;
                                                String proxy;
                                                // Proxy normalisation: a bare host such as
                                                // "proxy.host:5060" becomes "sip:proxy.host:5060",
                                                // while values that start with sip:, sips: or their
                                                // angle-bracket forms are kept. On this path proxy
                                                // is never null, because the mediator was checked to
                                                // be non-empty.
                                                if (builder.proxy == null) {
                                                    proxy = "sip:" + builder.domain;
                                                } else if (!builder.proxy.startsWith("sip:") && !builder.proxy.startsWith("<sip:")
                                                        && !builder.proxy.startsWith("sips:") && !builder.proxy.startsWith("<sips:")) {
                                                    proxy = "sip:" + builder.proxy;
                                                } else {
                                                    proxy = builder.proxy;
                                                }
                                                LinphoneAddress proxyAddress = LinphoneCoreFactory.instance().createLinphoneAddress(proxy);
                                                LinphoneAddress identityAddress = LinphoneCoreFactory.instance().createLinphoneAddress(identity);
                                                if (builder.displayName != null) {
                                                    identityAddress.setDisplayName(builder.displayName);
                                                }
                                                if (builder.transport != null) {
                                                    proxyAddress.setTransport(builder.transport);
                                                }
                                                // outboundProxy is true on this path, so the route
                                                // is the proxy URI and requests go through the
                                                // mediator.
                                                String route = builder.outboundProxy ? proxyAddress.asStringUriOnly() : null;
                                                LinphoneProxyConfig proxyConfig = builder.core.createProxyConfig(identityAddress.asString(),
                                                        proxyAddress.asStringUriOnly(), route, builder.proxyEnabled);
                                                if (builder.contactParams != null) {
                                                    proxyConfig.setContactUriParameters(builder.contactParams);
                                                }
                                                if (builder.expire != null) {
                                                    try {
                                                        // An expire value that is not an integer is ignored,
                                                        // keeping the proxy config's existing expiry.
                                                        proxyConfig.setExpires(Integer.parseInt(builder.expire));
                                                    } catch (NumberFormatException e) {
                                                    }
                                                }
                                                // AVPF and registration come from the values
                                                // assigned above, while the quality reporting
                                                // settings come from the builder's own fields.
                                                proxyConfig.enableAvpf(builder.avpfEnabled);
                                                proxyConfig.enableRegister(builder.registerEnabled);
                                                proxyConfig.enableQualityReporting(builder.qualityReportingEnabled);
                                                proxyConfig.setQualityReportingCollector(builder.qualityReportingCollector);
                                                proxyConfig.setQualityReportingInterval(builder.qualityReportingInterval);
                                                if (builder.prefix != null) {
                                                    proxyConfig.setDialPrefix(builder.prefix);
                                                }
                                                if (builder.realm != null) {
                                                    proxyConfig.setRealm(builder.realm);
                                                }
                                                // The auth info pairs the username and password with
                                                // the domain; userId, ha1 and realm are passed from
                                                // whatever the builder holds, since none of them is
                                                // assigned above.
                                                LinphoneAuthInfo authInfo = LinphoneCoreFactory.instance().createAuthInfo(builder.username,
                                                        builder.userId, builder.password, builder.ha1, builder.realm, builder.domain);
                                                // The proxy config and auth info are added to the
                                                // builder's core, and the config becomes the default
                                                // unless noDefault is set.
                                                builder.core.addProxyConfig(proxyConfig);
                                                builder.core.addAuthInfo(authInfo);
                                                if (!builder.noDefault) {
                                                    builder.core.setDefaultProxyConfig(proxyConfig);
                                                }
                                            } else {
                                                Log.w("Skipping account save: username or domain not provided");
                                            }
                                        } catch (LinphoneCoreException e) {
                                            // Address parse errors and null pointers abandon the
                                            // save with only a stack trace, and the steps below
                                            // still run.
                                            e.printStackTrace();
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // The service is restarted only when it is already running;
                                    // this method never starts it from a stopped state.
                                    if (OdioLibService.isRunning()) {
                                        accountManager.context.stopService(new Intent(Intent.ACTION_MAIN).setClass(accountManager.context, OdioLibService.class));
                                        accountManager.context.startService(new Intent(Intent.ACTION_MAIN).setClass(accountManager.context, OdioLibService.class));
                                    }
                                    // Both runnables go on the current thread's looper with the
                                    // same 1500 ms delay, so they run in posting order: the
                                    // listener is attached before refreshRegisters can report a
                                    // result.
                                    new Handler().postDelayed(new RegistrationRunnable(accountManager), 1500);
                                    new Handler().postDelayed(new RefreshRunnable(accountManager), 1500);
                                    // Set to true straight away; RegistrationRunnable's failure
                                    // path later resets the flag to null.
                                    accountManager.settings.setAccountSaved(true);

                                } else {

                                    // SETTING VALUES TO SIP MANAGER
                                    try {
                                        // Each stored value is pushed to SipManager in turn; any
                                        // exception skips the remaining setters and is only
                                        // printed.
                                        SipManager.setDomain(accountManager.settings.getDomain());
                                        SipManager.setProxy(accountManager.settings.getProxy());
                                        SipManager.setTransport(accountManager.settings.getTransport());
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                    // dialCode starts empty in AccountManager; only when it equals
                                    // this code is the user asked to restart, and the saved flag
                                    // is left untouched.
                                    if (accountManager.dialCode.equalsIgnoreCase("*999#")) {
                                        Toast.makeText(accountManager.context, "New Nimbus settings received Please exit Nimbus and re-open to get the new settings activated.Exit", Toast.LENGTH_LONG).show();
                                    } else {
                                        // The existing account stays and is marked saved; no
                                        // registration runnables are scheduled on this path.
                                        accountManager.settings.setAccountSaved(true);
                                    }
                                }
                            }
                        } else if (data_object.getString("status").equalsIgnoreCase("false")) {
                            try {
                                Login.progressView.setVisibility(View.GONE);
                            } catch (NullPointerException e) {
                            }
                            try {
                                // Shows the server's "error" text; a missing key throws
                                // JSONException into the inner catch below, which shows
                                // server_reply_error instead.
                                Toast.makeText(accountManager.context, "" + data_object.getString("error"), Toast.LENGTH_LONG).show();
                            } catch (NullPointerException e) {
                                Toast.makeText(accountManager.context, "Oops! something went wrong. We couldn't connect to Nimbus network. Please check your internet connection and try again.", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Any inner status other than "true" or "false" gets the generic
                            // connection message.
                            try {
                                Login.progressView.setVisibility(View.GONE);
                            } catch (NullPointerException e) {
                            }
                            Toast.makeText(accountManager.context, "Oops! something went wrong. We couldn't connect to Nimbus network. Please check your internet connection and try again.", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        // Reached when the decrypted payload is not JSON or lacks a required key;
                        // the fixed server_reply_error string is shown.
                        e.printStackTrace();
                        try {
                            Login.progressView.setVisibility(View.GONE);
                        } catch (NullPointerException e1) {
                        }
                        Toast.makeText(accountManager.context, R.string.server_reply_error, Toast.LENGTH_LONG).show();
                    }

                } else {
                    try {
                        Login.progressView.setVisibility(View.GONE);
                    } catch (NullPointerException e) {
                    }
                    // Outer status not "true": the server's "error" text is shown; if "error" is
                    // missing, the JSONException lands in the outer catch and no toast appears.
                    Toast.makeText(accountManager.context, "" + object.getString("error"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // On an outer parse or key failure only the progress view is hidden and the trace
                // printed, so the user sees no message.
                try {
                    Login.progressView.setVisibility(View.GONE);
                } catch (NullPointerException e1) {
                }
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onFailure(Call<ResponseBody> call, Throwable t) {
    }
}
