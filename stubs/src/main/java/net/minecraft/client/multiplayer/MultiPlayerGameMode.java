// Stand-in for the host (Minecraft 26.1): the client's block breaking; counts the stops it is asked for.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    /** Calls to {@link #stopDestroyBlock}, for the host to read. */
    public int stopDestroyCalls;

    public void stopDestroyBlock() { stopDestroyCalls++; }
}
