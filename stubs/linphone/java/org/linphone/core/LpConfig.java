// Stand-in for the SIP call engine (no device, no network), written from the app's callers.
package org.linphone.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The core's settings, by section and key, kept as text. Every change is saved with the core's
 * accounts (LinphoneCore keeps the file); setString with a null value removes the key.
 */
public class LpConfig {
    /**
     * Settings live in nested string maps and are saved as JSON with the core's accounts, unlike
     * the real engine's ini-style config file.
     */
    private final Map<String, Map<String, String>> sections = new LinkedHashMap<>();
    private final LinphoneCore core;

    LpConfig(LinphoneCore core) {
        this.core = core;
    }

    public synchronized String getString(String section, String key, String defaultValue) {
        Map<String, String> s = sections.get(section);
        String v = s == null ? null : s.get(key);
        return v == null ? defaultValue : v;
    }

    /**
     * Saves on every call, even when the value is unchanged.
     */
    public void setString(String section, String key, String value) {
        synchronized (this) {
            Map<String, String> s = sections.get(section);
            if (s == null) sections.put(section, s = new LinkedHashMap<>());
            if (value == null) s.remove(key);
            else s.put(key, value);
        }
        core.save();
    }

    public int getInt(String section, String key, int defaultValue) {
        try {
            return Integer.parseInt(getString(section, key, ""));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setInt(String section, String key, int value) {
        setString(section, key, String.valueOf(value));
    }

    public boolean getBool(String section, String key, boolean defaultValue) {
        String v = getString(section, key, null);
        return v == null ? defaultValue : v.equals("1") || v.equalsIgnoreCase("true");
    }

    public void setBool(String section, String key, boolean value) {
        setString(section, key, value ? "1" : "0");
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, Map<String, String>> s : sections.entrySet()) {
            o.put(s.getKey(), new JSONObject(s.getValue()));
        }
        return o;
    }

    synchronized void load(JSONObject o) {
        for (Iterator<String> i = o.keys(); i.hasNext(); ) {
            String name = i.next();
            JSONObject s = o.optJSONObject(name);
            if (s == null) continue;
            Map<String, String> m = new LinkedHashMap<>();
            for (Iterator<String> k = s.keys(); k.hasNext(); ) {
                String key = k.next();
                m.put(key, s.optString(key));
            }
            sections.put(name, m);
        }
    }
}
