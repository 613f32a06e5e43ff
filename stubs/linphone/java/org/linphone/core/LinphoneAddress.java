// Stand-in for the SIP call engine (no device, no network), written from the app's callers.
package org.linphone.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SIP address: ["Display Name"] <sip:user@host:port;param=value>. Made by
 * LinphoneCoreFactory.createLinphoneAddress. The transport is the ";transport=" parameter: it is
 * written only once set (by the text or by setTransport), so an unset transport means UDP.
 */
public class LinphoneAddress {
    public enum TransportType { LinphoneTransportUdp, LinphoneTransportTcp, LinphoneTransportTls }

    private static final Pattern URI =
            Pattern.compile("(sips?):(?:([^@;:<>\\s]+)@)?([^@;:<>\\s]+)(?::(\\d{1,5}))?((?:;[^;<>\\s]+)*)");

    /**
     * The user and port are fixed once parsed here, while Linphone's address also has setUserName
     * and setPort.
     */
    private final String scheme;
    private final String user;
    private String domain;
    private final int port;
    private String displayName;
    private final Map<String, String> params = new LinkedHashMap<>();

    LinphoneAddress(String text) throws LinphoneCoreException {
        String s = text == null ? "" : text.trim();
        int lt = s.indexOf('<');
        if (lt >= 0) {
            if (!s.endsWith(">")) throw new LinphoneCoreException("Not a SIP address: " + text);
            String name = s.substring(0, lt).trim();
            if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1);
            }
            displayName = name.isEmpty() ? null : name;
            s = s.substring(lt + 1, s.length() - 1).trim();
        }
        Matcher m = URI.matcher(s);
        if (!m.matches()) throw new LinphoneCoreException("Not a SIP address: " + text);
        scheme = m.group(1);
        user = m.group(2);
        domain = m.group(3);
        port = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
        for (String p : m.group(5).split(";")) {
            if (p.isEmpty()) continue;
            int eq = p.indexOf('=');
            if (eq < 0) params.put(p, null);
            else params.put(p.substring(0, eq).toLowerCase(), p.substring(eq + 1));
        }
    }

    public String getUserName() {
        return user;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getPort() {
        return port;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public TransportType getTransport() {
        String t = params.get("transport");
        if ("tcp".equalsIgnoreCase(t)) return TransportType.LinphoneTransportTcp;
        if ("tls".equalsIgnoreCase(t) || (t == null && scheme.equals("sips"))) return TransportType.LinphoneTransportTls;
        return TransportType.LinphoneTransportUdp;
    }

    public void setTransport(TransportType type) {
        params.put("transport", type == TransportType.LinphoneTransportTcp ? "tcp"
                : type == TransportType.LinphoneTransportTls ? "tls" : "udp");
    }

    /** sip:user@host[:port][;params], without the display name. */
    public String asStringUriOnly() {
        StringBuilder b = new StringBuilder(scheme).append(':');
        if (user != null) b.append(user).append('@');
        b.append(domain);
        if (port > 0) b.append(':').append(port);
        for (Map.Entry<String, String> e : params.entrySet()) {
            b.append(';').append(e.getKey());
            if (e.getValue() != null) b.append('=').append(e.getValue());
        }
        return b.toString();
    }

    /** "Display Name" <uri> when a display name is set, else the bare URI. */
    public String asString() {
        if (displayName == null || displayName.isEmpty()) return asStringUriOnly();
        return "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }

    @Override
    public String toString() {
        return asString();
    }
}
