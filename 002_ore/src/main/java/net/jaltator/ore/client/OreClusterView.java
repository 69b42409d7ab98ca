package net.jaltator.ore.client;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.jaltator.ore.vein.OrePiece;

import org.joml.Quaternionf;

/**
 * Utilitaires géométriques du rendu de roche : positions locales des cellules et orientations.
 */
public final class OreClusterView {

    private OreClusterView() {}

    public static final float CX = 0.5f;
    public static final float CY = 0.40f;
    public static final float CZ = 0.5f;

    /** Centre de chaque cellule (parmi {@link OrePiece#cells()}) en coords LOCALES
     *  (relatives à l'origine de la pièce). Index ALIGNÉ avec {@link OrePiece#cells()} ;
     *  { x, y, z }. */
    public static float[][] cellLocals(OrePiece piece) {
        List<BlockPos> cells = piece.cells();
        float[][] centers = new float[cells.size()][];
        for (int i = 0; i < cells.size(); i++) {
            BlockPos c = cells.get(i);
            // The +0.5 moves the cell's min corner to its centre. For example, cell (10,64,3) with
            // origin (9,64,3) gives {1.5, 0.5, 0.5}.
            centers[i] = new float[] {
                (float) (c.getX() + 0.5 - piece.x()),
                (float) (c.getY() + 0.5 - piece.y()),
                (float) (c.getZ() + 0.5 - piece.z())
            };
        }
        return centers;
    }

    public static Vec3 toWorld(OrePiece piece, float lx, float ly, float lz) {
        return new Vec3(piece.x() + lx, piece.y() + ly, piece.z() + lz);
    }

    /** Orientation FACE-ALIGNÉE : la somme des normales d'air ({@code airMask}) donne
     *  l'« up » (somme nulle → fallback +Y). {@code rotYDegrees} tourne ensuite
     *  AUTOUR de cet axe. */
    public static Quaternionf faceAlignedRotation(int airMask, float rotYDegrees) {
        float ox = 0f, oy = 0f, oz = 0f;
        // Bit i of airMask is the face with Direction ordinal i (DOWN, UP, NORTH, SOUTH, WEST,
        // EAST). Opposite faces cancel, so UP+DOWN sums to zero.
        for (Direction d : Direction.values()) {
            if ((airMask & (1 << d.ordinal())) != 0) {
                ox += d.getStepX();
                oy += d.getStepY();
                oz += d.getStepZ();
            }
        }
        // For example, UP+EAST sums to (1,1,0) with len √2, giving up ≈ (0.707, 0.707, 0).
        float len = (float) Math.sqrt(ox * ox + oy * oy + oz * oz);
        // Guards the division below against a zero vector.
        if (len < 1e-4f) { ox = 0f; oy = 1f; oz = 0f; len = 1f; }
        // Aligne l'axe Y sur cet « up ».
        Quaternionf q = new Quaternionf().rotationTo(0f, 1f, 0f, ox / len, oy / len, oz / len);
        // Puis rotation autour de l'up.
        q.rotateY((float) Math.toRadians(rotYDegrees));
        // rotateY multiplies on the right, so the spin is about the new local up, not world Y.
        return q;
    }

    /** Variante Y-only. */
    public static Quaternionf flatRotation(float rotYDegrees) {
        return new Quaternionf().rotateY((float) Math.toRadians(rotYDegrees));
    }
}
