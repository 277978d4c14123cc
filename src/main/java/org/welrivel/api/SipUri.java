package org.welrivel.api;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers to read SIP contacts such as "Name" &lt;sip:user@domain;transport=tcp&gt;,
 * &lt;sip:user@domain&gt;, sip:user@domain or user@domain.
 */
public final class SipUri {

    // Optional display name (quoted or not) followed by a URI in angle brackets
    private static final Pattern NAME_ADDR_PATTERN = Pattern.compile("^(?:\"([^\"]*)\"|([^<\"]*))\\s*<([^>]*)>");
    private static final Pattern SCHEME_PATTERN = Pattern.compile("^(sips?|tel):(.*)$", Pattern.CASE_INSENSITIVE);

    private SipUri() {
    }

    /**
     * Parts of a contact; each is "" when absent. domain may hold a port (host:port).
     */
    public static class ParsedSipContactInfos {
        public String displayName = "";
        public String scheme = "";
        public String userName = "";
        public String domain = "";
        public String transport = "";

        /**
         * The URI as scheme:user@domain[;transport=x] ("sip" when no scheme), wrapped as
         * "name" &lt;uri&gt; when includeDisplayName and there is a display name.
         */
        public String toString(boolean includeDisplayName) {
            StringBuilder uri = new StringBuilder();
            uri.append(scheme.equals("") ? "sip" : scheme).append(':');
            uri.append(userName);
            if (!userName.equals("") && !domain.equals("")) {
                uri.append('@');
            }
            uri.append(domain);
            if (!transport.equals("")) {
                uri.append(";transport=").append(transport);
            }
            if (includeDisplayName && !displayName.equals("")) {
                return "\"" + displayName + "\" <" + uri + ">";
            }
            return uri.toString();
        }

        @Override
        public String toString() {
            return toString(true);
        }
    }

    public static ParsedSipContactInfos parseSipContact(String contact) {
        ParsedSipContactInfos infos = new ParsedSipContactInfos();
        if (contact == null) {
            return infos;
        }
        String uri = contact.trim();
        Matcher m = NAME_ADDR_PATTERN.matcher(uri);
        if (m.find()) {
            infos.displayName = (m.group(1) != null ? m.group(1) : m.group(2)).trim();
            uri = m.group(3).trim();
        }
        Matcher sm = SCHEME_PATTERN.matcher(uri);
        if (sm.matches()) {
            infos.scheme = sm.group(1).toLowerCase(Locale.US);
            uri = sm.group(2);
        }
        // Drop URI headers
        int q = uri.indexOf('?');
        if (q >= 0) {
            uri = uri.substring(0, q);
        }
        String[] parts = uri.split(";");
        for (int i = 1; i < parts.length; i++) {
            String param = parts[i].trim();
            if (param.toLowerCase(Locale.US).startsWith("transport=")) {
                infos.transport = param.substring("transport=".length());
            }
        }
        String address = parts.length > 0 ? parts[0].trim() : "";
        int at = address.lastIndexOf('@');
        if (at >= 0) {
            infos.userName = address.substring(0, at);
            infos.domain = address.substring(at + 1);
        } else if (infos.scheme.startsWith("sip")) {
            // sip:host
            infos.domain = address;
        } else {
            infos.userName = address;
        }
        return infos;
    }

    /**
     * Parses a bare URI such as a registrar's sip:domain.
     */
    public static ParsedSipContactInfos parseSipUri(String uri) {
        return parseSipContact(uri);
    }

    /**
     * scheme:user@domain, without display name and parameters.
     */
    public static String getCanonicalSipContact(String contact) {
        ParsedSipContactInfos infos = parseSipContact(contact);
        infos.displayName = "";
        infos.transport = "";
        return infos.toString(false);
    }

    /**
     * The user part (number) of a contact.
     */
    public static String getSipNumberSimpleContact(String contact) {
        return parseSipContact(contact).userName;
    }

    /**
     * The display name of a contact, or its user part when it has none.
     */
    public static String getDisplayedSimpleContact(String contact) {
        ParsedSipContactInfos infos = parseSipContact(contact);
        if (!infos.displayName.equals("")) {
            return infos.displayName;
        }
        return infos.userName;
    }
}
