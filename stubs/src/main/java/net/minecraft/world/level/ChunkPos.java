// Stand-in for the host (Minecraft 26.1): a chunk position, packed into a long as vanilla does.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    public static long pack(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }

    public static ChunkPos unpack(long key) { return new ChunkPos(getX(key), getZ(key)); }

    public static int getX(long key) { return (int) (key & 0xFFFFFFFFL); }

    public static int getZ(long key) { return (int) (key >>> 32 & 0xFFFFFFFFL); }

    public long pack() { return pack(x, z); }
}
