// Stand-in for Minecraft's PermissionSet: the permissions a player or command source holds.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    boolean hasPermission(Permission permission);

    /** All permissions up to a permission level (0-4). */
    static PermissionSet forLevel(int level) {
        return permission -> permission.level() <= level;
    }
}
