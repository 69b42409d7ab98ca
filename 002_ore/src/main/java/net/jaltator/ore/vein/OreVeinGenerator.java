package net.jaltator.ore.vein;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

/** Fabrique le corps ({@link OrePiece}) d'un ensemble de cellules. */
public final class OreVeinGenerator {
    private OreVeinGenerator() {}

    /**
     * Le corps des cellules : cœur à la moyenne des centres de blocs, rotation tirée de
     * {@code random} (elle sème la disposition via {@link OreBodyElements#bodySeed}), cellules
     * telles quelles, rien de récolté.
     */
    public static OrePiece body(List<BlockPos> cells, Identifier type, RandomSource random, int role) {
        double x = 0, y = 0, z = 0;
        for (BlockPos c : cells) {
            x += c.getX() + 0.5;
            y += c.getY() + 0.5;
            z += c.getZ() + 0.5;
        }
        int n = cells.size();
        float rx = random.nextFloat() * 360f;
        float ry = random.nextFloat() * 360f;
        float rz = random.nextFloat() * 360f;
        return new OrePiece(x / n, y / n, z / n, rx, ry, rz, type, cells, List.of(), role);
    }
}
