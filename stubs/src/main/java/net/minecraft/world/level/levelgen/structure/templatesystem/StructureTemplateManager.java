// Stand-in for Minecraft's StructureTemplateManager (the host's structures use no templates).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public final class StructureTemplateManager {
}
