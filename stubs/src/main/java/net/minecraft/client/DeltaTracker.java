// Stand-in for the host (Minecraft 26.1): the fraction of a tick elapsed at the frame being drawn (the host sets it).
package net.minecraft.client;

public class DeltaTracker {
    public float partialTick = 1.0f;

    public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
}
