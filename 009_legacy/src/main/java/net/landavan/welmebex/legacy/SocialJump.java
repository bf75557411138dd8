/*
 * Decides whether a shared server address may be offered as a jump target. It returns the address
 * unchanged only when the player is online and the data is fresh, and the address is a bracketed
 * IPv6 literal or a plain host with an optional port in 1..65535; otherwise it returns an empty
 * string.
 */
package net.landavan.welmebex.legacy;

/** Returns the address when it is a joinable host[:port], otherwise an empty string. */
final class SocialJump {
    private SocialJump() {}

    static String eligible(String address, boolean online, boolean fresh) {
        if (!online || !fresh || address == null
            || "singleplayer".equalsIgnoreCase(address) || "unknown".equalsIgnoreCase(address)
            || !EventCatalog.validAddress(address)) {
            return "";
        }
        int portAt;
        if (address.startsWith("[")) {
            int close = address.indexOf(']');
            // close of 1 means empty brackets, so "[]:25565" is rejected, while "[::1]:25565"
            // passes with port 25565.
            if (close <= 1) return "";
            String host = address.substring(1, close);
            if (!host.matches("[0-9A-Fa-f:]+")) return "";
            if (close == address.length() - 1) return address;
            if (address.charAt(close + 1) != ':') return "";
            portAt = close + 2;
        } else {
            int colon = address.indexOf(':');
            String host = colon < 0 ? address : address.substring(0, colon);
            if (!host.matches("[A-Za-z0-9][A-Za-z0-9.-]*")) return "";
            if (colon < 0) return address;
            portAt = colon + 1;
        }
        String port = address.substring(portAt);
        // Allowing one to five digits keeps parseInt from overflowing; the range check then
        // rejects 0 and values such as 70000.
        if (!port.matches("[0-9]{1,5}")) return "";
        int number = Integer.parseInt(port);
        return number > 0 && number <= 65535 ? address : "";
    }
}
