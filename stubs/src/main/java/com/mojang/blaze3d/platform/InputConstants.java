// Stand-in for Blaze3D's InputConstants: key codes.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    /** A key; UNKNOWN (-1) leaves a mapping unbound. */
    public record Key(int value) {
        public int getValue() {
            return value;
        }
    }

    public static final Key UNKNOWN = new Key(-1);

    private InputConstants() {
    }
}
