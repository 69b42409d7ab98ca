// Stand-in for the host (Minecraft 26.1): a player's abilities.
package net.minecraft.world.entity.player;

public final class Abilities {
    public boolean instabuild;
}
