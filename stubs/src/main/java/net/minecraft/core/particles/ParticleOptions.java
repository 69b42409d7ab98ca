// Stand-in for the host (Minecraft 26.1): what a particle is made of.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
