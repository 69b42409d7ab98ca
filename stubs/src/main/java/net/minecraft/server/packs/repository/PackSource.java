// Stand-in for the host (Minecraft 26.1): where a pack comes from.
package net.minecraft.server.packs.repository;

public enum PackSource {
    BUILT_IN
}
