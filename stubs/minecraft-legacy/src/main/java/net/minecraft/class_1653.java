// Stand-in for the 1.8.9 resource identifier (intermediary class_1653): "namespace:path", minecraft by default.
package net.minecraft;

/**
 * Keeps the namespace as given, where the game's identifier lowercases it.
 */
public class class_1653 {
    private final String namespace;
    private final String path;

    public class_1653(String id) {
        int colon = id.indexOf(':');
        namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        path = colon < 0 ? id : id.substring(colon + 1);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_1653 && other.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
