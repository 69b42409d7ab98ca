// Stand-in for the host (Minecraft 26.1): whether a pack suits this game version.
package net.minecraft.server.packs.repository;

public enum PackCompatibility {
    COMPATIBLE
}
