// Stand-in for the SIP call engine (no device, no network), written from the app's callers.
package org.linphone.core;

import org.json.JSONException;
import org.json.JSONObject;

/** The credentials of one account, made by LinphoneCoreFactory.createAuthInfo. */
public class LinphoneAuthInfo {
    /**
     * Only the domain can change here, while Linphone's auth info also has setters for the user
     * name, password, realm and the rest.
     */
    private final String username, userId, password, ha1, realm;
    private String domain;
    LinphoneCore core;

    LinphoneAuthInfo(String username, String userId, String password, String ha1, String realm, String domain) {
        this.username = username;
        this.userId = userId;
        this.password = password;
        this.ha1 = ha1;
        this.realm = realm;
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getRealm() {
        return realm;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
        if (core != null) core.save();
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("username", username).put("userid", userId).put("passwd", password)
                .put("ha1", ha1).put("realm", realm).put("domain", domain);
    }

    static LinphoneAuthInfo fromJson(JSONObject o) {
        return new LinphoneAuthInfo(o.optString("username", null), o.optString("userid", null),
                o.optString("passwd", null), o.optString("ha1", null), o.optString("realm", null),
                o.optString("domain", null));
    }
}
