/* Stand-in for the ColdFusion server: refuses URLs that reach private, loopback or link-local addresses. */
package coldfusion.security;

import coldfusion.security.settings.StringListSetting;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SsrfUrlValidator {
    /**
     * Hosts (names or addresses) exempt from the check: security setting {@code ssrf.allowedHosts} in the host's
     * security settings file, comma-separated; empty by default.
     */
    private static final StringListSetting ALLOWED_HOSTS = new StringListSetting() {
        public String key() { return "ssrf.allowedHosts"; }

        public List<String> defaultValue() { return Collections.emptyList(); }
    };

    public SsrfUrlValidator() {
    }

    /**
     * True when url is an http(s) URL whose host is allowed: not a loopback/private/link-local/internal name or
     * address, or listed in ssrf.allowedHosts. Every address the host name resolves to is checked.
     */
    public boolean validateUrl(String url, boolean resolveHost) {
        String host;
        try {
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme();
            if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                return false;
            }
            host = uri.getHost();
        } catch (Exception e) {
            return false;
        }
        if (host == null || host.isEmpty()) {
            return false;
        }
        try {
            validateResolvedAddresses(host);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Throws IOException when host does not resolve or any of its addresses is internal (unless host is allowed). */
    public void validateResolvedAddresses(String host) throws IOException {
        if (host == null || host.isEmpty()) {
            throw new IOException("No host given");
        }
        String h = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
        if (isAllowed(h)) {
            return;
        }
        if (isInternalName(h)) {
            throw new IOException("Host " + h + " is an internal host name");
        }
        for (InetAddress a : InetAddress.getAllByName(h)) {
            if (isAllowed(a.getHostAddress())) {
                continue;
            }
            if (isInternal(a)) {
                throw new IOException("Host " + h + " resolves to the internal address " + a.getHostAddress());
            }
        }
    }

    private static boolean isAllowed(String host) {
        for (String allowed : ALLOWED_HOSTS.get()) {
            if (allowed.equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isInternalName(String host) {
        String h = host.toLowerCase(Locale.ROOT);
        if (h.endsWith(".")) {
            h = h.substring(0, h.length() - 1);
        }
        return h.equals("localhost") || h.endsWith(".localhost") || h.endsWith(".local") || h.endsWith(".internal")
                || h.endsWith(".localdomain") || h.equals("metadata");
    }

    private static boolean isInternal(InetAddress a) {
        if (a.isLoopbackAddress() || a.isAnyLocalAddress() || a.isLinkLocalAddress() || a.isSiteLocalAddress()
                || a.isMulticastAddress()) {
            return true;
        }
        byte[] b = a.getAddress();
        if (a instanceof Inet4Address) {
            int b0 = b[0] & 0xff, b1 = b[1] & 0xff;
            return b0 == 0 || b0 == 100 && b1 >= 64 && b1 < 128 || b0 == 198 && (b1 == 18 || b1 == 19)
                    || b0 >= 240;
        }
        return a instanceof Inet6Address && (b[0] & 0xfe) == 0xfc;
    }
}
