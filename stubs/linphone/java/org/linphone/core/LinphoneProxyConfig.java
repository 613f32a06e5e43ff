// Stand-in for the SIP call engine (no device, no network), written from the app's callers.
package org.linphone.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One SIP account: identity, proxy, route and registration settings. Made by
 * LinphoneCore.createProxyConfig; once added to a core, every change is saved to the core's file.
 */
public class LinphoneProxyConfig {
    /**
     * Keeps an account's settings as plain fields. Once core is set, every setter rewrites the
     * core's whole file through save(). Nothing here sends a REGISTER or a quality report, unlike
     * the real engine, which contacts the proxy and the collector.
     */
    private String identity, proxy, route, contactParams, dialPrefix, realm, qrCollector;
    private boolean register, avpf, qualityReporting;
    private int expires = 3600, qrInterval;
    LinphoneCore core;

    LinphoneProxyConfig(String identity, String proxy, String route, boolean register) {
        this.identity = identity;
        this.proxy = proxy;
        this.route = route;
        this.register = register;
    }

    private void changed() {
        if (core != null) core.save();
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
        changed();
    }

    /** The identity's domain, or null when the identity is not a SIP address. */
    public String getDomain() {
        LinphoneAddress a = LinphoneCoreFactory.instance().parse(identity);
        return a == null ? null : a.getDomain();
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
        changed();
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
        changed();
    }

    public boolean registerEnabled() {
        return register;
    }

    public void enableRegister(boolean enable) {
        register = enable;
        changed();
    }

    public void setExpires(int seconds) {
        expires = seconds;
        changed();
    }

    public void setContactUriParameters(String params) {
        contactParams = params;
        changed();
    }

    public void enableAvpf(boolean enable) {
        avpf = enable;
        changed();
    }

    public void enableQualityReporting(boolean enable) {
        qualityReporting = enable;
        changed();
    }

    public void setQualityReportingCollector(String collector) {
        qrCollector = collector;
        changed();
    }

    public void setQualityReportingInterval(int seconds) {
        qrInterval = seconds;
        changed();
    }

    public void setDialPrefix(String prefix) {
        dialPrefix = prefix;
        changed();
    }

    public void setRealm(String realm) {
        this.realm = realm;
        changed();
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("identity", identity).put("proxy", proxy).put("route", route)
                .put("register", register).put("expires", expires).put("avpf", avpf)
                .put("contact_params", contactParams).put("dial_prefix", dialPrefix).put("realm", realm)
                .put("quality_reporting", qualityReporting).put("qr_collector", qrCollector)
                .put("qr_interval", qrInterval);
    }

    static LinphoneProxyConfig fromJson(JSONObject o) {
        LinphoneProxyConfig c = new LinphoneProxyConfig(o.optString("identity", null),
                o.optString("proxy", null), o.optString("route", null), o.optBoolean("register"));
        c.expires = o.optInt("expires", 3600);
        c.avpf = o.optBoolean("avpf");
        c.contactParams = o.optString("contact_params", null);
        c.dialPrefix = o.optString("dial_prefix", null);
        c.realm = o.optString("realm", null);
        c.qualityReporting = o.optBoolean("quality_reporting");
        c.qrCollector = o.optString("qr_collector", null);
        c.qrInterval = o.optInt("qr_interval");
        return c;
    }
}
