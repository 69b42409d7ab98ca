// Stand-in for the host (Minecraft 26.1): a byte buffer with the game's field encodings (VarInt, ids, positions).
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private DataInputStream in;

    private DataInputStream in() {
        // The first read takes a snapshot of the bytes written so far, so later writes are never
        // read here; the game's buffer shares one byte store between a reader index and a writer
        // index.
        if (in == null) in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        return in;
    }

    private interface Io<T> { T run() throws IOException; }

    private static <T> T io(Io<T> op) {
        try { return op.run(); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public void writeDouble(double v) { io(() -> { out.writeDouble(v); return null; }); }
    public void writeFloat(float v) { io(() -> { out.writeFloat(v); return null; }); }
    public void writeLong(long v) { io(() -> { out.writeLong(v); return null; }); }
    /**
     * writeUTF puts a two-byte length before modified UTF-8, unlike the game, which writes a
     * VarInt byte count and then plain UTF-8.
     */
    public void writeUtf(String s) { io(() -> { out.writeUTF(s); return null; }); }

    public double readDouble() { return io(() -> in().readDouble()); }
    public float readFloat() { return io(() -> in().readFloat()); }
    public long readLong() { return io(() -> in().readLong()); }
    public String readUtf() { return io(() -> in().readUTF()); }

    public void writeVarLong(long v) {
        while ((v & ~0x7FL) != 0) { bytes.write((int) (v & 0x7F) | 0x80); v >>>= 7; }
        bytes.write((int) v);
    }

    public long readVarLong() {
        long v = 0;
        for (int shift = 0; ; shift += 7) {
            int b = io(() -> in().readUnsignedByte());
            v |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    public void writeVarInt(int v) { writeVarLong(v & 0xFFFFFFFFL); }

    public int readVarInt() { return (int) readVarLong(); }

    public void writeIdentifier(Identifier id) { writeUtf(id.toString()); }

    public Identifier readIdentifier() { return Identifier.parse(readUtf()); }

    public void writeBlockPos(BlockPos pos) { writeLong(pos.asLong()); }

    public BlockPos readBlockPos() {
        long l = readLong();
        return new BlockPos((int) (l >> 38), (int) (l << 52 >> 52), (int) (l << 26 >> 38));
    }
}
