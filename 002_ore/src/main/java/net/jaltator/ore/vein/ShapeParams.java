/*
 * Holds mutable per-role vein shape settings, with three factory presets and shared static
 * instances chosen by role number. forRole maps ROLE_TENTACULE and ROLE_PETIT to their own
 * presets; every other role value, unknown ones included, falls back to COEUR. The static
 * instances are public, mutable, and shared by every caller of forRole, so writing a field on one
 * changes it everywhere.
 */
package net.jaltator.ore.vein;

/** Paramètres de forme d'une veine, un jeu par rôle de piece. */
public final class ShapeParams {

    public int lean;

    public int orientMode;

    public int pieceMin;

    public int pieceMax;

    public int fillPct;

    public int nodeScalePct;

    public int facetPct;

    public int reflectPct;

    /**
     * Every instance starts with this seed; none of the three presets overrides it.
     */
    public long masterSeed = 0xC0A1;

    public static final int ORIENT_LEGACY = 0;

    public static final int ORIENT_RADIATE = 1;

    public static final int ORIENT_VOID = 2;

    /**
     * The COEUR preset has the widest piece range (0 to 10) and the largest node scale, and it is
     * the only preset that uses ORIENT_RADIATE.
     */
    public static ShapeParams coeur() {
        ShapeParams p = new ShapeParams();
        p.lean = 0;
        p.orientMode = ORIENT_RADIATE;
        p.pieceMin = 0;
        p.pieceMax = 10;
        p.fillPct = 20;
        p.nodeScalePct = 243;
        p.facetPct = 65;
        p.reflectPct = 200;
        return p;
    }

    public static ShapeParams tentacule() {
        ShapeParams p = new ShapeParams();
        p.lean = 150;
        p.orientMode = ORIENT_VOID;
        p.pieceMin = 2;
        p.pieceMax = 3;
        p.fillPct = 56;
        p.nodeScalePct = 96;
        p.facetPct = 65;
        p.reflectPct = 200;
        return p;
    }

    public static ShapeParams petit() {
        ShapeParams p = new ShapeParams();
        p.lean = 73;
        p.orientMode = ORIENT_VOID;
        p.pieceMin = 1;
        p.pieceMax = 3;
        p.fillPct = 53;
        p.nodeScalePct = 100;
        p.facetPct = 65;
        p.reflectPct = 200;
        return p;
    }

    public static final ShapeParams COEUR     = coeur();

    public static final ShapeParams TENTACULE = tentacule();

    public static final ShapeParams PETIT     = petit();

    public static ShapeParams forRole(int role) {
        return switch (role) {
            case OrePiece.ROLE_TENTACULE -> TENTACULE;
            case OrePiece.ROLE_PETIT -> PETIT;
            default -> COEUR;
        };
    }
}
