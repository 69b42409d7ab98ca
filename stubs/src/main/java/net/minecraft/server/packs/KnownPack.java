// Stand-in for the host (Minecraft 26.1): the identity of a pack both sides know.
package net.minecraft.server.packs;

public record KnownPack(String namespace, String id, String version) {
}
