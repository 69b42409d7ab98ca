package net.jaltator.ore.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.jaltator.ore.client.OreDebris;
import net.jaltator.ore.client.OreVeinCache;
import net.jaltator.ore.vein.OrePiece;

/**
 * Client hooks for veins: submits floating debris through {@link OreDebris} each frame, and each tick emits occasional ambient dust at the
 * exposed vein pieces ({@link OreVeinCache}) in the chunks around the player.
 */
public final class OreVeinRenderer {
    /** Chunk radius around the player scanned for exposed veins (ambient dust source). */
    private static final int DUST_CHUNK_RADIUS = 3;
    /** Per-exposed-piece chance, per tick, of one dust mote. Low → a gentle sparkle. */
    private static final float DUST_CHANCE = 0.0025f;

    private OreVeinRenderer() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(OreVeinRenderer::render);
        // Dust runs once per client tick. Debris drawing runs on every geometry-submit event.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre e) -> emitAmbientDust());
    }

    private static void render(SubmitCustomGeometryEvent event) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel world = client.level;
        if (world == null) return;
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack poseStack = event.getPoseStack();
        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        // Floating debris; all drawing lives in OreDebris.
        OreDebris.render(poseStack, collector, cam, world, client.getDeltaTracker().getGameTimeDeltaPartialTick(false));
    }

    /** Ambient dust: exposed pieces around the player shed a mote occasionally. */
    private static void emitAmbientDust() {
        Minecraft client = Minecraft.getInstance();
        ClientLevel world = client.level;
        // There is nothing to centre the scan on without a player.
        if (world == null || client.player == null) return;
        RandomSource random = world.getRandom();
        var player = client.player;
        // Shifting the block coordinate by 4 gives chunk coordinates, floored for negatives.
        int centerX = player.getBlockX() >> 4, centerZ = player.getBlockZ() >> 4;
        // A radius of 3 scans a 7 × 7 block of 49 chunks every tick.
        for (int dx = -DUST_CHUNK_RADIUS; dx <= DUST_CHUNK_RADIUS; dx++) {
            for (int dz = -DUST_CHUNK_RADIUS; dz <= DUST_CHUNK_RADIUS; dz++) {
                long key = ChunkPos.pack(centerX + dx, centerZ + dz);
                for (OreVeinCache.Exposed ex : OreVeinCache.exposed(key)) {
                    // At 0.0025 per tick, each exposed piece sheds one mote every 400 ticks on
                    // average, about 20 seconds at 20 ticks per second.
                    if (random.nextFloat() >= DUST_CHANCE) continue;
                    OrePiece piece = ex.piece();
                    // ASH mote drifting slowly downward.
                    world.addParticle(ParticleTypes.ASH, piece.x(), piece.y(), piece.z(), 0.0, -0.02, 0.0);
                }
            }
        }
    }
}
