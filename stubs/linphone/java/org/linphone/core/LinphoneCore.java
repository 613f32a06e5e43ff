// Stand-in for the SIP call engine (no device, no network), written from the app's callers.
package org.linphone.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.mediastream.Log;

/**
 * The call engine core, without media or network. It keeps what the app sets, tells its listeners
 * about calls and registrations on the caller's thread, and plays the network in two places:
 * refreshRegisters() answers each registering account from its stored password, and
 * receiveCall(from) delivers an incoming call.
 *
 * Its accounts (proxy configs, auth infos, the default one) and the LpConfig values are kept in
 * FILE_NAME in the app's files folder, saved on every change and read back when a core is
 * created. Core-wide settings (codec flags, user agent, RFC 2833, IPv6, firewall policy,
 * signalling ports) are kept as LpConfig values, so they survive a restart too.
 */
public class LinphoneCore {
    public static final String FILE_NAME = "sip_engine.json";

    public enum GlobalState { GlobalOff, GlobalOn }

    public enum RegistrationState { RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed }

    /**
     * Linphone's firewall policy also offers UseIce and UseUpnp.
     */
    public enum FirewallPolicy { NoFirewall, UseNatAddress, UseStun }

    /** Signalling ports; -1 asks for a random port. */
    public static class Transports {
        public int udp, tcp, tls;
    }

    private final File file;
    private boolean loading;
    private final LpConfig config = new LpConfig(this);
    private final List<LinphoneCoreListenerBase> listeners = new CopyOnWriteArrayList<>();
    private final List<PayloadType> codecs = new ArrayList<>();
    private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<>();
    private final List<LinphoneAuthInfo> authInfos = new ArrayList<>();
    private LinphoneProxyConfig defaultProxyConfig;
    private final List<LinphoneCall> calls = new ArrayList<>();
    private LinphoneNatPolicy natPolicy;
    private int deviceRotation;

    LinphoneCore(Context context) {
        file = new File(context.getFilesDir(), FILE_NAME);
        load();
        // The codec list is fixed here, while Linphone lists the codecs that its loaded media
        // plugins support.
        addCodec("g729", 8000, false);
        addCodec("speex", 8000, true);
        addCodec("speex", 16000, true);
        addCodec("pcmu", 8000, true);
        addCodec("pcma", 8000, true);
    }

    private void addCodec(String mime, int rate, boolean enabled) {
        PayloadType pt = new PayloadType(mime, rate, enabled);
        pt.enabled = config.getBool("codecs", pt.toString(), enabled);
        codecs.add(pt);
    }

    // ---- listeners ----

    public void addListener(LinphoneCoreListenerBase listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeListener(LinphoneCoreListenerBase listener) {
        listeners.remove(listener);
    }

    private void fireCallState(LinphoneCall call, LinphoneCall.State state, String message) {
        // Linphone delivers these callbacks through iterate(), which the app has to call
        // regularly, but nothing here needs iterate().
        call.state = state;
        // CopyOnWriteArrayList iterates a snapshot: a listener may remove itself.
        for (LinphoneCoreListenerBase l : listeners) l.callState(this, call, state, message);
    }

    // ---- codecs ----

    public PayloadType findPayloadType(String mime) {
        for (PayloadType pt : codecs) if (pt.getMime().equalsIgnoreCase(mime)) return pt;
        return null;
    }

    public PayloadType findPayloadType(String mime, int rate) {
        for (PayloadType pt : codecs) if (pt.getMime().equalsIgnoreCase(mime) && pt.getRate() == rate) return pt;
        return null;
    }

    public void enablePayloadType(PayloadType pt, boolean enable) throws LinphoneCoreException {
        if (pt == null || !codecs.contains(pt)) throw new LinphoneCoreException("Unknown payload type: " + pt);
        pt.enabled = enable;
        config.setBool("codecs", pt.toString(), enable);
    }

    public boolean isPayloadTypeEnabled(PayloadType pt) {
        return pt != null && pt.enabled;
    }

    // ---- core-wide settings (kept in the config) ----

    public void setUserAgent(String name, String version) {
        config.setString("sip", "user_agent", version == null || version.isEmpty() ? name : name + "/" + version);
    }

    public String getUserAgent() {
        return config.getString("sip", "user_agent", "");
    }

    public void setUseRfc2833ForDtmfs(boolean use) {
        config.setBool("sip", "use_rfc2833", use);
    }

    public void enableIpv6(boolean enable) {
        config.setBool("sip", "use_ipv6", enable);
    }

    public void setFirewallPolicy(FirewallPolicy policy) {
        config.setString("net", "firewall_policy", policy == null ? null : policy.name());
    }

    public Transports getSignalingTransportPorts() {
        Transports t = new Transports();
        t.udp = config.getInt("sip", "udp_port", 5060);
        t.tcp = config.getInt("sip", "tcp_port", 5060);
        t.tls = config.getInt("sip", "tls_port", 5061);
        return t;
    }

    public void setSignalingTransportPorts(Transports t) {
        config.setInt("sip", "udp_port", t.udp);
        config.setInt("sip", "tcp_port", t.tcp);
        config.setInt("sip", "tls_port", t.tls);
    }

    public LinphoneNatPolicy createNatPolicy() {
        return new LinphoneNatPolicy();
    }

    public LinphoneNatPolicy getNatPolicy() {
        return natPolicy;
    }

    /**
     * The policy is only stored here, while Linphone applies its STUN and ICE settings to calls.
     */
    public void setNatPolicy(LinphoneNatPolicy policy) {
        natPolicy = policy;
    }

    /**
     * The rotation is only stored here, while Linphone uses it to turn the captured video.
     */
    public void setDeviceRotation(int rotation) {
        deviceRotation = rotation;
    }

    public int getDeviceRotation() {
        return deviceRotation;
    }

    public LpConfig getConfig() {
        return config;
    }

    // ---- accounts ----

    public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) {
        return new LinphoneProxyConfig(identity, proxy, route, enableRegister);
    }

    public synchronized void addProxyConfig(LinphoneProxyConfig cfg) {
        if (cfg == null || proxyConfigs.contains(cfg)) return;
        cfg.core = this;
        proxyConfigs.add(cfg);
        save();
    }

    public synchronized void removeProxyConfig(LinphoneProxyConfig cfg) {
        if (!proxyConfigs.remove(cfg)) return;
        cfg.core = null;
        if (defaultProxyConfig == cfg) defaultProxyConfig = null;
        save();
    }

    public synchronized LinphoneProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new LinphoneProxyConfig[0]);
    }

    public synchronized LinphoneProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    public synchronized void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
        defaultProxyConfig = cfg != null && proxyConfigs.contains(cfg) ? cfg : null;
        save();
    }

    public synchronized void addAuthInfo(LinphoneAuthInfo info) {
        if (info == null || authInfos.contains(info)) return;
        info.core = this;
        authInfos.add(info);
        save();
    }

    public synchronized void removeAuthInfo(LinphoneAuthInfo info) {
        if (!authInfos.remove(info)) return;
        info.core = null;
        save();
    }

    /** The first auth info of that user name whose realm and domain match (null matches any). */
    public synchronized LinphoneAuthInfo findAuthInfo(String username, String realm, String domain) {
        for (LinphoneAuthInfo a : authInfos) {
            if (a.getUsername() != null && a.getUsername().equals(username)
                    && (realm == null || a.getRealm() == null || a.getRealm().equals(realm))
                    && (domain == null || a.getDomain() == null || a.getDomain().equalsIgnoreCase(domain))) {
                return a;
            }
        }
        return null;
    }

    /**
     * Plays the registrar: each account whose register flag is on gets RegistrationOk when an auth
     * info for its identity's user and domain holds a non-empty password, else RegistrationFailed.
     */
    public void refreshRegisters() {
        // Each account gets its final state at once with no RegistrationProgress first, while
        // Linphone reports progress before the registrar answers.
        for (LinphoneProxyConfig cfg : getProxyConfigList()) {
            if (!cfg.registerEnabled()) continue;
            LinphoneAddress id = LinphoneCoreFactory.instance().parse(cfg.getIdentity());
            LinphoneAuthInfo auth = id == null ? null : findAuthInfo(id.getUserName(), null, id.getDomain());
            boolean ok = auth != null && auth.getPassword() != null && !auth.getPassword().isEmpty();
            RegistrationState state = ok ? RegistrationState.RegistrationOk : RegistrationState.RegistrationFailed;
            for (LinphoneCoreListenerBase l : listeners) {
                l.registrationState(this, cfg, state, ok ? "Registration successful" : "Authentication failed");
            }
        }
    }

    // ---- calls ----

    /** A SIP URI as is; "user@host" gets "sip:"; a bare number or name gets the default account's domain. */
    public LinphoneAddress interpretUrl(String url) {
        if (url == null) return null;
        String s = url.trim();
        if (!s.startsWith("sip:") && !s.startsWith("sips:") && s.indexOf('<') < 0) {
            if (s.indexOf('@') < 0) {
                LinphoneProxyConfig cfg = getDefaultProxyConfig();
                String domain = cfg == null ? null : cfg.getDomain();
                if (domain == null) return null;
                s = s + "@" + domain;
            }
            s = "sip:" + s;
        }
        return LinphoneCoreFactory.instance().parse(s);
    }

    /** Starts an outgoing call (fires OutgoingInit). */
    public LinphoneCall invite(LinphoneAddress to) {
        // No later states follow here, while Linphone moves through progress, ringing and
        // connected as the other side answers.
        LinphoneCall call = new LinphoneCall(to, LinphoneCall.State.OutgoingInit);
        synchronized (this) {
            calls.add(call);
        }
        fireCallState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
        return call;
    }

    /** Plays the network: a call arrives from fromUri (fires IncomingReceived); null for a bad address. */
    public LinphoneCall receiveCall(String fromUri) {
        LinphoneAddress from = interpretUrl(fromUri);
        if (from == null) return null;
        LinphoneCall call = new LinphoneCall(from, LinphoneCall.State.IncomingReceived);
        synchronized (this) {
            calls.add(call);
        }
        fireCallState(call, LinphoneCall.State.IncomingReceived, "Incoming call");
        return call;
    }

    /** Ends a call: it leaves the call list first, then CallEnd and CallReleased are fired. */
    public void terminateCall(LinphoneCall call) {
        synchronized (this) {
            if (!calls.remove(call)) return;
        }
        fireCallState(call, LinphoneCall.State.CallEnd, "Call terminated");
        fireCallState(call, LinphoneCall.State.CallReleased, "Call released");
    }

    /** Renegotiates a call, with new parameters when given. */
    public int updateCall(LinphoneCall call, LinphoneCallParams params) {
        // Nothing is sent and no call state fires here, while Linphone renegotiates the call with
        // the remote party.
        if (call == null) return -1;
        if (params != null) call.params = params.copy();
        call.updates++;
        return 0;
    }

    /** The latest call still in progress, or null. */
    public synchronized LinphoneCall getCurrentCall() {
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    public synchronized int getCallsNb() {
        return calls.size();
    }

    public synchronized LinphoneCall[] getCalls() {
        return calls.toArray(new LinphoneCall[0]);
    }

    /**
     * Only the listeners and calls are dropped, so the core stays usable, while Linphone's destroy
     * frees the core.
     */
    public void destroy() {
        listeners.clear();
        synchronized (this) {
            calls.clear();
        }
    }

    // ---- the config file ----

    private void load() {
        // The accounts and settings are read from JSON here, while Linphone keeps them in its
        // linphonerc config file.
        if (!file.exists()) return;
        loading = true;
        try {
            JSONObject o = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONObject cfg = o.optJSONObject("config");
            if (cfg != null) config.load(cfg);
            JSONArray proxies = o.optJSONArray("proxies");
            for (int i = 0; proxies != null && i < proxies.length(); i++) {
                LinphoneProxyConfig c = LinphoneProxyConfig.fromJson(proxies.getJSONObject(i));
                c.core = this;
                proxyConfigs.add(c);
            }
            JSONArray auths = o.optJSONArray("auths");
            for (int i = 0; auths != null && i < auths.length(); i++) {
                LinphoneAuthInfo a = LinphoneAuthInfo.fromJson(auths.getJSONObject(i));
                a.core = this;
                authInfos.add(a);
            }
            int def = o.optInt("default", -1);
            if (def >= 0 && def < proxyConfigs.size()) defaultProxyConfig = proxyConfigs.get(def);
        } catch (IOException | JSONException e) {
            Log.e("Could not read", file, e);
        } finally {
            loading = false;
        }
    }

    synchronized void save() {
        if (loading) return;
        try {
            JSONArray proxies = new JSONArray();
            for (LinphoneProxyConfig c : proxyConfigs) proxies.put(c.toJson());
            JSONArray auths = new JSONArray();
            for (LinphoneAuthInfo a : authInfos) auths.put(a.toJson());
            JSONObject o = new JSONObject().put("config", config.toJson()).put("proxies", proxies)
                    .put("auths", auths).put("default", proxyConfigs.indexOf(defaultProxyConfig));
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(o.toString(2).getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(file)) throw new IOException("rename failed: " + tmp);
        } catch (IOException | JSONException e) {
            Log.e("Could not save", file, e);
        }
    }
}
