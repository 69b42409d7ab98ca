// Stand-in for the host (Minecraft 26.1): the particle kinds the mod emits.
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {}

    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>();
    public static final SimpleParticleType ASH = new SimpleParticleType();
}
