/*
 * Holds per-category node silhouette settings as integer min/max pairs plus a side count and a
 * bump percentage. The factories gem(), raw() and other() each return a new instance. The class
 * builds one shared instance from each when it loads, and forCategory hands out those shared
 * instances.
 */
package net.jaltator.ore.vein;

import net.jaltator.ore.type.OreCategory;

/**
 * Per-category node-silhouette knobs, each an integer min/max range. Pure data;
 * {@link #forCategory} picks the shared instance for an ore category.
 */
public final class NodeShape {
    /**
     * A pair may collapse to one value: other() sets width to 3..3.
     */
    public int widthMin, widthMax;
    public int shaftMin, shaftMax;
    public int tipMin, tipMax;
    public int taperMin, taperMax;
    public int sides, bumpPct;

    /** GEM category knobs. */
    public static NodeShape gem() {
        NodeShape n = new NodeShape();
        n.widthMin = 3;  n.widthMax = 4;
        n.shaftMin = 1;  n.shaftMax = 5;
        n.tipMin = 4;    n.tipMax = 6;
        n.taperMin = 56; n.taperMax = 88;
        n.sides = 8; n.bumpPct = 5;
        return n;
    }

    /** RAW category knobs. */
    public static NodeShape raw() {
        NodeShape n = new NodeShape();
        n.widthMin = 3;  n.widthMax = 5;
        n.shaftMin = 4;  n.shaftMax = 5;
        n.tipMin = 1;    n.tipMax = 2;
        n.taperMin = 50; n.taperMax = 99;
        n.sides = 5; n.bumpPct = 21;
        return n;
    }

    /** Knobs for every other category. */
    public static NodeShape other() {
        NodeShape n = new NodeShape();
        n.widthMin = 3;  n.widthMax = 3;
        n.shaftMin = 2;  n.shaftMax = 4;
        n.tipMin = 1;    n.tipMax = 2;
        n.taperMin = 80; n.taperMax = 100;
        n.sides = 10; n.bumpPct = 29;
        return n;
    }

    /**
     * These objects are shared by every forCategory caller, so setting one of their public fields
     * changes it for all callers.
     */
    public static final NodeShape GEM = gem();
    public static final NodeShape RAW = raw();
    public static final NodeShape OTHER = other();

    /**
     * Only GEM and RAW have their own shapes; every other category gets OTHER, and a null category
     * throws NullPointerException.
     */
    public static NodeShape forCategory(OreCategory c) {
        return switch (c) {
            case GEM -> GEM;
            case RAW -> RAW;
            default -> OTHER;
        };
    }
}
