// Stand-in for the host (Minecraft 26.1): the kind of a synced value.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
