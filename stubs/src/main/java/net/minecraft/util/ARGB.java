// Stand-in for the host (Minecraft 26.1): the channels of a packed ARGB colour.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {}

    public static int alpha(int argb) { return argb >>> 24; }

    public static int red(int argb) { return argb >> 16 & 0xFF; }

    public static int green(int argb) { return argb >> 8 & 0xFF; }

    public static int blue(int argb) { return argb & 0xFF; }
}
