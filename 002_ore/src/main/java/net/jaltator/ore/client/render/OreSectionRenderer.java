package net.jaltator.ore.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.jaltator.ore.client.OreSectionIndex;
import net.jaltator.ore.client.procedural.ProceduralOre;
import net.jaltator.ore.type.OreType;
import net.jaltator.ore.type.OreTypes;
import net.jaltator.ore.vein.OreBodyElements;
import net.jaltator.ore.vein.OreField;
import net.jaltator.ore.vein.OrePiece;

/**
 * Frozen-state rendering path: every ore-bearing section gets extra geometry emitted during its chunk compile, via NeoForge's
 * {@link AddSectionGeometryEvent}. The morceaux are baked into the section's solid mesh. Source of truth is {@link OreSectionIndex}.
 *
 * <p>Each cell renders with its own piece's ore type. Lighting samples the brightest non-occluding neighbour of the cell.</p>
 */
public final class OreSectionRenderer {
    private OreSectionRenderer() {}

    /** Kill-switch for this rendering path. */
    public static boolean ENABLED = true;

    public static void register() {
        NeoForge.EVENT_BUS.addListener(OreSectionRenderer::onAddSectionGeometry);
    }

    private static void onAddSectionGeometry(AddSectionGeometryEvent event) {
        if (!ENABLED) return;
        BlockPos origin = event.getSectionOrigin();
        // Arithmetic shift floors toward negative infinity, so negative block coordinates map to
        // the right section. For example, origin (32, -64, -16) gives section (2, -4, -1).
        long key = SectionPos.asLong(origin.getX() >> 4, origin.getY() >> 4, origin.getZ() >> 4);
        // Sections with no ore register no renderer. The key must be packed the same way
        // OreSectionIndex packs it, or the lookup misses.
        if (!OreSectionIndex.has(key)) return;
        // The renderer runs later, during the section compile, using the captured origin and key.
        event.addRenderer(ctx -> emit(ctx, origin, key));
    }

    private static void emit(AddSectionGeometryEvent.SectionRenderingContext ctx, BlockPos origin, long key) {
        BlockAndTintGetter region = ctx.getRegion();
        VertexConsumer vc = ctx.getOrCreateChunkBuffer(ChunkSectionLayer.SOLID);
        // The identity pose is correct only because cell centres are made section-relative below.
        PoseStack.Pose pose = new PoseStack().last(); // identity: section-local coords ARE geometry coords

        // One scratch position is shared by isExposed and cellLight. Each call overwrites it, so
        // its contents mean nothing between calls.
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        int ox = origin.getX(), oy = origin.getY(), oz = origin.getZ();

        for (OreSectionIndex.CellRef ref : OreSectionIndex.cells(key)) {
            OrePiece piece = ref.piece();
            int i = ref.cellIndex();
            BlockPos cell = piece.cells().get(i);
            // Cheap occlusion check first, so buried cells skip the morceau, outward and light
            // work.
            if (!isExposed(region, cell, scratch)) continue; // swallowed by terrain: not rendered
            int bodySeed = ref.bodySeed();
            int role = piece.role();
            OreType type = OreTypes.byId(piece.oreType());
            // Only the cell whose index equals ref.hero() is passed as the hero.
            int m = OreBodyElements.morceauCount(bodySeed, cell, i == ref.hero(), role);
            int removed = piece.removedMask(i);
            float[] outward = OreField.frozenOutward(region, cell);
            int light = cellLight(region, cell, scratch);
            // Centre relative to the section origin. A cell at x = 35 in the section starting at x
            // = 32 gives 3.5.
            float ccx = cell.getX() + 0.5f - ox;
            float ccy = cell.getY() + 0.5f - oy;
            float ccz = cell.getZ() + 0.5f - oz;
            ProceduralOre.emitCellBaked(pose, vc, bodySeed, i, ccx, ccy, ccz, m, removed, role, type, outward, light);
        }
    }

    /** A cell counts as exposed iff it is itself non-occluding, or any of its six neighbours is. */
    private static boolean isExposed(BlockAndTintGetter region, BlockPos cell, BlockPos.MutableBlockPos s) {
        if (!region.getBlockState(cell).canOcclude()) return true;
        for (Direction d : Direction.values()) {
            s.set(cell.getX() + d.getStepX(), cell.getY() + d.getStepY(), cell.getZ() + d.getStepZ());
            if (!region.getBlockState(s).canOcclude()) return true;
        }
        return false;
    }

    /** Brightest non-occluding neighbour's packed light — the cell's baked ambient. */
    private static int cellLight(BlockAndTintGetter region, BlockPos cell, BlockPos.MutableBlockPos s) {
        // If every neighbour occludes, the result stays 0 (unlit). This can happen for a cell
        // counted as exposed only because it is non-occluding itself.
        int best = 0;
        for (Direction d : Direction.values()) {
            s.set(cell.getX() + d.getStepX(), cell.getY() + d.getStepY(), cell.getZ() + d.getStepZ());
            if (!region.getBlockState(s).canOcclude()) {
                // The max compares packed ints. Sky light sits in the high bits, so the neighbour
                // with more sky light wins, and block light only breaks ties.
                best = Math.max(best, LevelRenderer.getLightCoords(region, s));
            }
        }
        return best;
    }

    /**
     * Marks dirty every section that any of the given pieces occupies, so those sections re-bake.
     */
    public static void markChunkDirty(long key, List<OrePiece> pieces) {
        if (!ENABLED) return;
        LevelRenderer lr = Minecraft.getInstance().levelRenderer;
        if (lr == null || pieces.isEmpty()) return;
        // Many cells share a section. The set ensures each section is marked dirty once per call.
        Set<Long> done = new HashSet<>();
        for (OrePiece p : pieces) {
            for (BlockPos c : p.cells()) {
                // Same floor shift as onAddSectionGeometry, so the dirtied section matches the one
                // later rebuilt.
                int sx = c.getX() >> 4, sy = c.getY() >> 4, sz = c.getZ() >> 4;
                if (done.add(SectionPos.asLong(sx, sy, sz))) {
                    lr.setSectionDirty(sx, sy, sz);
                }
            }
        }
    }
}
