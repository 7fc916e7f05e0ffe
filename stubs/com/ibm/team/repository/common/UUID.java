// Stand-in for the team repository server's item identifier (the server cannot be had here).
package com.ibm.team.repository.common;

import java.nio.ByteBuffer;
import java.util.Base64;

/**
 * A unique identifier of items, states and contents: "_" followed by 22 URL-safe characters.
 */
public final class UUID implements Comparable<UUID> {

    private final String value;

    private UUID(String value) {
        this.value = value;
    }

    public static UUID generate() {
        java.util.UUID random = java.util.UUID.randomUUID();
        ByteBuffer bytes = ByteBuffer.allocate(16).putLong(random.getMostSignificantBits()).putLong(random.getLeastSignificantBits());
        return new UUID("_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.array())); //$NON-NLS-1$
    }

    public String getUuidValue() {
        return value;
    }

    public int compareTo(UUID other) {
        return value.compareTo(other.value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UUID && value.equals(((UUID) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
