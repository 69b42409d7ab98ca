package net.jaltator.ore.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Random;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.jaltator.ore.client.procedural.ProceduralOre;
import net.jaltator.ore.entity.OreShardEntity;
import net.jaltator.ore.type.OreType;
import net.jaltator.ore.type.OreTypes;

import org.joml.Quaternionf;

/**
 * Renders a mined-ore {@link OreShardEntity} — a procedural ore shard. Like {@link OreChunkEntityRenderer}, all geometry is submitted as
 * custom quads by {@link #submit} (see {@link ProceduralOre#emitShard}).
 *
 * <p>The shard spins about a random axis at a constant rate until it reaches the settle age, then stays still, lifted a little above its
 * position. The axis and phase come off the shape seed (deterministic, so every client agrees).</p>
 */
public class OreShardEntityRenderer extends EntityRenderer<OreShardEntity, OreShardEntityRenderer.State> {

    /** Spin rate (degrees per tick). Higher = more tumble. */
    private static final float SPIN_DEG_PER_TICK = 8.0f;
    /** Age in ticks after which the spin stops (~1.3 s). */
    private static final int SETTLE_TICKS = 26;
    /** Vertical offset of the shard's pivot. */
    private static final float GROUND_LIFT = 0.18f;

    public OreShardEntityRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override
    public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(OreShardEntity e, State s, float pt) {
        super.extractRenderState(e, s, pt);
        s.type     = OreTypes.byId(e.getOreType());
        s.shapeSeed = e.getShapeSeed();
        s.size     = e.getSize();
        s.role     = e.getRole();
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState cam) {
        // Deterministic random spin axis + phase from the seed: the same shard tumbles the same way for every client.
        Random r = new Random(s.shapeSeed * 0x9E3779B97F4A7C15L);
        // Three independent Gaussians, once normalised, give a direction uniform over the sphere.
        float ax = (float) r.nextGaussian(), ay = (float) r.nextGaussian(), az = (float) r.nextGaussian();
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A near-zero vector falls back to +Y, avoiding division by almost zero.
        if (len < 1e-4f) { ax = 0f; ay = 1f; az = 0f; len = 1f; }
        ax /= len; ay /= len; az /= len;
        float phase = r.nextFloat() * 360.0f;
        // Spin at a constant rate, frozen once the settle age is reached.
        float ageF = Math.min(s.ageInTicks, SETTLE_TICKS);
        float angle = phase + SPIN_DEG_PER_TICK * ageF;

        pose.pushPose();
        // Lift the pivot above the entity's position.
        pose.translate(0.0f, GROUND_LIFT, 0.0f);
        pose.mulPose(new Quaternionf().rotateAxis((float) Math.toRadians(angle), ax, ay, az));
        collector.submitCustomGeometry(pose, ProceduralOre.SOLID_LAYER,
                (p, vc) -> ProceduralOre.emitShard(p, vc, s.type, s.lightCoords, s.shapeSeed, s.size, s.role));
        pose.popPose();
        // Called after popPose, so the base renderer sees neither the lift nor the spin.
        super.submit(s, pose, collector, cam);
    }

    public static class State extends EntityRenderState {
        OreType type;
        int shapeSeed;
        float size;
        int role;
    }
}
