package net.jaltator.ore.type;

/** Processing category of an ore, deduced from the dynamic drop. */
public enum OreCategory {
    /** Smeltable drop (raw_* item, c:raw_materials tag or a smelting/blasting recipe). */
    RAW,
    /** Drop neither smeltable nor fuel (diamond, lapis, quartz…). */
    GEM,
    /** Fuel drop (coal, charcoal…). */
    OTHER
}
