// Stand-in for the host (Minecraft 26.1): the buffer play payloads are coded with.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
