// Stand-in for the host (Minecraft 26.1): packs a 16-block section position into a long.
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {}

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | ((long) y & 0xFFFFFL);
    }
}
