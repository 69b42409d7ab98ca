package net.jaltator.ore.vein;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.jaltator.ore.type.OreCategory;
import net.jaltator.ore.type.OreType;
import net.jaltator.ore.type.OreTypes;

/**
 * Derives collision voxel shapes for a single ore cell: one box per morceau whose
 * bit is not set in the cell's removed mask, registered under every block
 * position the box touches.
 */
public final class OreCollisionShapes {

    private OreCollisionShapes() {}

    /**
     * Adds the cell's remaining morceau boxes to {@code byBlock}, keyed by
     * {@link BlockPos#asLong}. A fully removed cell adds nothing.
     */
    public static void registerCell(Level level, OrePiece p, int ci, BlockPos cellPos,
                                    Map<Long, List<VoxelShape>> byBlock) {
        // The seed, hero and count are recomputed from the same pure functions, so the collision
        // boxes follow the same layout derived for this body elsewhere.
        int bodySeed = OreBodyElements.bodySeed(p.rotX(), p.rotY(), p.rotZ());
        int hero = OreBodyElements.heroCellIndex(p.cells());
        int m = OreBodyElements.morceauCount(bodySeed, cellPos, ci == hero, p.role());
        int removed = p.removedMask(ci);
        if (OreShape.isComplete(removed, m)) return;     // every morceau removed → no piece

        ShapeParams sp = ShapeParams.forRole(p.role());
        OreType type = OreTypes.byId(p.oreType());
        // An unknown ore type uses the RAW knobs here, while OreChip treats it as OTHER.
        NodeShape ns = NodeShape.forCategory(type != null ? type.category() : OreCategory.RAW);
        int cellSeed = OreBodyElements.cellSeed(bodySeed, ci);
        float[] outward = OreField.frozenOutward(level, cellPos);
        OreField.CellField cf =
            OreField.build(sp, ns, cellSeed,
                cellPos.getX() + 0.5F, cellPos.getY() + 0.5F, cellPos.getZ() + 0.5F, m, outward);
        for (int k = 0; k < m; k++) {
            // Bit k of the mask marks morceau k removed. Since m <= 31, 1 << k never reaches the
            // sign bit.
            if ((removed & (1 << k)) != 0) continue;     // removed morceau → nothing to collide against
            float[] bb = OreField.morceauAABB(cf, k);
            if (bb == null) continue;
            VoxelShape vs = Shapes.create(new AABB(bb[0], bb[1], bb[2], bb[3], bb[4], bb[5]));
            // Flooring the max corner means a box ending exactly at 5.0 also registers under block
            // 5. A box spanning x 3.2..5.0 lands in blocks 3, 4 and 5.
            int x0 = Mth.floor(bb[0]), x1 = Mth.floor(bb[3]);
            int y0 = Mth.floor(bb[1]), y1 = Mth.floor(bb[4]);
            int z0 = Mth.floor(bb[2]), z1 = Mth.floor(bb[5]);
            for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
            for (int z = z0; z <= z1; z++)
                byBlock.computeIfAbsent(BlockPos.asLong(x, y, z), kk -> new ArrayList<>(2)).add(vs);
        }
    }

}
