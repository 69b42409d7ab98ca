/*
 * Draws a flying ore chunk entity as one procedural piece of ore. Each frame, extractRenderState
 * copies the entity's ore type, role, seed, piece count, piece index and outward vector into a
 * State. submit then passes those fields, with the state's light coordinates, to
 * ProceduralOre.emitFallenMorceau as custom geometry on the solid layer.
 */
package net.jaltator.ore.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.jaltator.ore.client.procedural.ProceduralOre;
import net.jaltator.ore.entity.OreChunkEntity;
import net.jaltator.ore.type.OreType;
import net.jaltator.ore.type.OreTypes;

/**
 * Renders an in-flight {@link OreChunkEntity} as a single morceau. All geometry is submitted as custom
 * quads in {@link #submit} via {@link ProceduralOre#emitFallenMorceau}.
 */
public class OreChunkEntityRenderer extends EntityRenderer<OreChunkEntity, OreChunkEntityRenderer.State> {

    public OreChunkEntityRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override
    public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(OreChunkEntity e, State s, float pt) {
        // The base call fills the shared state fields, including lightCoords, which submit passes
        // to the geometry emitter.
        super.extractRenderState(e, s, pt);
        // The numeric id from the entity is resolved to its OreType here, so submit works with the
        // type directly.
        s.type        = OreTypes.byId(e.getOreType());
        s.role        = e.getRole();
        s.cellSeed    = e.getCellSeed();
        s.morceauCount = e.getMorceauCount();
        s.morceauIndex = e.getMorceauIndex();
        s.outward     = e.getOutward();
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState cam) {
        // The push and its matching pop keep any pose change inside this block, so super.submit
        // receives the pose as it came in.
        pose.pushPose();
        collector.submitCustomGeometry(pose, ProceduralOre.SOLID_LAYER,
                (p, vc) -> ProceduralOre.emitFallenMorceau(p, vc, s.lightCoords, s.type, s.role,
                        s.cellSeed, s.morceauCount, s.morceauIndex, s.outward));
        pose.popPose();
        super.submit(s, pose, collector, cam);
    }

    /**
     * The fields are package-private: extractRenderState writes them and submit reads them.
     */
    public static class State extends EntityRenderState {
        OreType type;
        int role;
        int cellSeed;
        int morceauCount;
        int morceauIndex;
        float[] outward;
    }
}
