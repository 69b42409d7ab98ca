// Stand-in for the host (Minecraft 26.1): a cause of damage.
package net.minecraft.world.damagesource;

public final class DamageSource {
}
