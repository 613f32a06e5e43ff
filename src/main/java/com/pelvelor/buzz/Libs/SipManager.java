package com.pelvelor.buzz.Libs;

import android.text.TextUtils;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.LpConfig;

/**
 * The app's settings of the call engine: accounts, tunnel and the default account's domain, proxy
 * and transport. Everything works on the core CoreHolder holds; without one, the calls do nothing.
 */
public final class SipManager {
    private static final SipManager instance = new SipManager();

    private SipManager() {
    }

    public static SipManager getInstance() {
        return instance;
    }

    public static LinphoneCore getLinphoneCore() {
        return CoreHolder.getCoreIfAvailable();
    }

    /** The core's config, or null without a core. */
    public LpConfig getConfig() {
        LinphoneCore lc = getLinphoneCore();
        return lc == null ? null : lc.getConfig();
    }

    public static int getAccountCount() {
        LinphoneCore lc = getLinphoneCore();
        return lc == null ? 0 : lc.getProxyConfigList().length;
    }

    /** Removes the account at index: its proxy config and the auth info of its identity. */
    public static void deleteAccount(int index) {
        LinphoneCore lc = getLinphoneCore();
        if (lc == null) return;
        LinphoneProxyConfig cfg = lc.getProxyConfigList()[index];
        LinphoneAddress identity = address(cfg.getIdentity());
        if (identity != null) {
            LinphoneAuthInfo auth = lc.findAuthInfo(identity.getUserName(), null, identity.getDomain());
            if (auth != null) lc.removeAuthInfo(auth);
        }
        lc.removeProxyConfig(cfg);
    }

    public static void setLowPerformanceMode(boolean enabled) {
        LpConfig config = instance.getConfig();
        if (config != null) config.setBool("app", "low_performance", enabled);
    }

    // ---- tunnel (kept in the config's "tunnel" section) ----

    /** Forgets the tunnel server (host and port); the mode is kept. */
    public void clearTunnel() {
        LpConfig config = getConfig();
        if (config == null) return;
        config.setString("tunnel", "host", null);
        config.setString("tunnel", "port", null);
    }

    public void setTunnelHost(String host) {
        LpConfig config = getConfig();
        if (config != null) config.setString("tunnel", "host", host);
    }

    public void setTunnelPort(int port) {
        LpConfig config = getConfig();
        if (config != null) config.setInt("tunnel", "port", port);
    }

    /** "enable" or "disable", as the account server sends it. */
    public void setTunnelMode(String mode) {
        LpConfig config = getConfig();
        if (config != null) config.setString("tunnel", "mode", mode);
    }

    public void setServerIp(String host) {
        setTunnelHost(host);
    }

    public void setServerPort(int port) {
        setTunnelPort(port);
    }

    public void setServerMode(String mode) {
        setTunnelMode(mode);
    }

    // ---- the default account, changed in place ----

    /** Moves the default account's identity (and its auth info) to this domain. */
    public static void setDomain(String domain) {
        LinphoneCore lc = getLinphoneCore();
        LinphoneProxyConfig cfg = lc == null ? null : lc.getDefaultProxyConfig();
        LinphoneAddress identity = cfg == null ? null : address(cfg.getIdentity());
        if (identity == null || TextUtils.isEmpty(domain)) return;
        LinphoneAuthInfo auth = lc.findAuthInfo(identity.getUserName(), null, identity.getDomain());
        identity.setDomain(domain);
        cfg.setIdentity(identity.asString());
        if (auth != null) auth.setDomain(domain);
    }

    /** Points the default account's proxy and route at this server, keeping the transport. */
    public static void setProxy(String proxy) {
        LinphoneCore lc = getLinphoneCore();
        LinphoneProxyConfig cfg = lc == null ? null : lc.getDefaultProxyConfig();
        if (cfg == null || TextUtils.isEmpty(proxy)) return;
        LinphoneAddress address = address(proxy.startsWith("sip:") || proxy.startsWith("sips:") ? proxy : "sip:" + proxy);
        if (address == null) return;
        LinphoneAddress old = address(cfg.getProxy());
        if (old != null) address.setTransport(old.getTransport());
        cfg.setProxy(address.asStringUriOnly());
        cfg.setRoute(address.asStringUriOnly());
    }

    /** Sets "udp", "tcp" or "tls" (anything else is udp) on the default account's proxy and route. */
    public static void setTransport(String transport) {
        LinphoneCore lc = getLinphoneCore();
        LinphoneProxyConfig cfg = lc == null ? null : lc.getDefaultProxyConfig();
        LinphoneAddress address = cfg == null ? null : address(cfg.getProxy());
        if (address == null || transport == null) return;
        LinphoneAddress.TransportType type = LinphoneAddress.TransportType.LinphoneTransportUdp;
        if (transport.equalsIgnoreCase("tcp")) type = LinphoneAddress.TransportType.LinphoneTransportTcp;
        else if (transport.equalsIgnoreCase("tls")) type = LinphoneAddress.TransportType.LinphoneTransportTls;
        address.setTransport(type);
        cfg.setProxy(address.asStringUriOnly());
        cfg.setRoute(address.asStringUriOnly());
    }

    public static void setSwitchStatus(String domain) {
        setDomain(domain);
    }

    public static void setMediatorServer(String proxy) {
        setProxy(proxy);
    }

    public static void setCallMode(String transport) {
        setTransport(transport);
    }

    private static LinphoneAddress address(String text) {
        try {
            return LinphoneCoreFactory.instance().createLinphoneAddress(text);
        } catch (LinphoneCoreException e) {
            return null;
        }
    }

    /** The values of one account; ResponseCallback fills them and saves the account itself. */
    public static class AccountBuilder {
        public LinphoneCore core;
        public String username, password, domain, proxy, displayName, userId, ha1, realm, prefix, contactParams;
        public String expire;
        public boolean outboundProxy, registerEnabled, avpfEnabled, proxyEnabled, qualityReportingEnabled, noDefault;
        public int avpfRRInterval;
        public String qualityReportingCollector;
        public int qualityReportingInterval;
        public LinphoneAddress.TransportType transport;

        public AccountBuilder(LinphoneCore core) {
            this.core = core;
        }
    }
}
