/*
 * Integer helpers for ore part counts and bitmasks of removed parts.
 */
package net.jaltator.ore.vein;

public final class OreShape {
	private OreShape() {}

	public static final int MIN_ELEMENTS = 2;
	public static final int MAX_ELEMENTS = 6;

	public static final int MAX_BODY_ELEMENTS = 31;
	public static final int MAX_BODY_CELLS = 30;

	/**
	 * Mixes the bits of the three rotation floats; floorMod keeps the result in 2..6 even for a
	 * negative hash, e.g. h = -7 gives 2 + 3 = 5.
	 */
	public static int elementCount(float rotX, float rotY, float rotZ) {
		int h = Float.floatToIntBits(rotX);
		h = h * 31 + Float.floatToIntBits(rotY);
		h = h * 31 + Float.floatToIntBits(rotZ);
		h ^= h >>> 16;
		h *= 0x45d9f3b;
		h ^= h >>> 16;
		int span = MAX_ELEMENTS - MIN_ELEMENTS + 1;
		return MIN_ELEMENTS + Math.floorMod(h, span);
	}

	/**
	 * Sets the low total bits, e.g. 3 gives 7; total 0 gives 0, so isComplete with total 0 is
	 * true.
	 */
	public static int fullMask(int total) {
		return (1 << total) - 1;
	}

	public static boolean isComplete(int removed, int total) {
		int full = fullMask(total);
		return (removed & full) == full;
	}
}
