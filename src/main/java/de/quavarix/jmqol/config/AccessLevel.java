/*
 * Ordered access tiers from EVERYONE (0) to OFF (5). allows admits any level at or above a tier's
 * value, and OFF admits nobody.
 */
package de.quavarix.jmqol.config;

public enum AccessLevel {
    EVERYONE(0),
    MODERATORS(1),
    OPERATORS(2),
    ADMINS(3),
    OWNERS(4),
    OFF(5);

    public final int value;

    AccessLevel(int value) {
        this.value = value;
    }

    public boolean allows(int level) {
        return this != OFF && level >= value;
    }

    public static AccessLevel granted(boolean granted) {
        return granted ? EVERYONE : OFF;
    }

    public AccessLevel atLeast(AccessLevel floor) {
        return value >= floor.value ? this : floor;
    }
}
