// Stand-in for Minecraft's StructureStart: a generated structure's start (valid or not) and box.
package net.minecraft.world.level.levelgen.structure;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null);
    private final BoundingBox box;

    public StructureStart(BoundingBox box) {
        this.box = box;
    }

    public boolean isValid() {
        return box != null;
    }

    public BoundingBox getBoundingBox() {
        if (box == null) {
            throw new IllegalStateException("Invalid structure start has no bounding box");
        }
        return box;
    }
}
