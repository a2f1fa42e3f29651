// Stand-in for Minecraft's Resource: a data file's bytes.
package net.minecraft.server.packs.resources;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class Resource {
    private final byte[] data;

    public Resource(byte[] data) {
        this.data = data.clone();
    }

    public InputStream open() {
        return new ByteArrayInputStream(data);
    }
}
