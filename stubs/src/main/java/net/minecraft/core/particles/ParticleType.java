// Stand-in for the host (Minecraft 26.1): a particle kind.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
}
