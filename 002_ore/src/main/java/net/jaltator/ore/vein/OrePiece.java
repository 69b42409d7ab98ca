/*
 * An immutable record of one placed ore piece: where it sits, how it is rotated, its ore type, the
 * block cells it spans, a bitmask per cell of removed parts, and a role. It has two codecs, one
 * for saving and one for network sync. The with-methods return fresh copies with updated masks, so
 * callers replace the stored piece rather than edit it.
 */
package net.jaltator.ore.vein;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public record OrePiece(
		double x, double y, double z,
		float rotX, float rotY, float rotZ,
		Identifier oreType,
		List<BlockPos> cells,
		List<Integer> harvested,
		int role
) {
	public static final int ROLE_COEUR = 0;
	public static final int ROLE_TENTACULE = 1;
	public static final int ROLE_PETIT = 2;

	/**
	 * Save format: harv and role are optional, so data lacking them decodes with no parts removed
	 * and role ROLE_COEUR.
	 */
	public static final Codec<OrePiece> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.DOUBLE.fieldOf("x").forGetter(OrePiece::x),
			Codec.DOUBLE.fieldOf("y").forGetter(OrePiece::y),
			Codec.DOUBLE.fieldOf("z").forGetter(OrePiece::z),
			Codec.FLOAT.fieldOf("rx").forGetter(OrePiece::rotX),
			Codec.FLOAT.fieldOf("ry").forGetter(OrePiece::rotY),
			Codec.FLOAT.fieldOf("rz").forGetter(OrePiece::rotZ),
			Identifier.CODEC.fieldOf("ore").forGetter(OrePiece::oreType),
			BlockPos.CODEC.listOf().fieldOf("cells").forGetter(OrePiece::cells),
			Codec.INT.listOf().optionalFieldOf("harv", List.of()).forGetter(OrePiece::harvested),
			Codec.INT.optionalFieldOf("role", ROLE_COEUR).forGetter(OrePiece::role)
	).apply(instance, OrePiece::new));

	/**
	 * Network format: the reader consumes fields in exactly the writer's order, with each list
	 * preceded by its VarInt length, so changing one side without the other corrupts every later
	 * field.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, OrePiece> STREAM_CODEC = StreamCodec.of(
			(buf, piece) -> {
				buf.writeDouble(piece.x());
				buf.writeDouble(piece.y());
				buf.writeDouble(piece.z());
				buf.writeFloat(piece.rotX());
				buf.writeFloat(piece.rotY());
				buf.writeFloat(piece.rotZ());
				buf.writeIdentifier(piece.oreType());
				buf.writeVarInt(piece.cells().size());
				for (BlockPos cell : piece.cells()) {

					buf.writeBlockPos(cell);
				}
				buf.writeVarInt(piece.harvested().size());
				for (int h : piece.harvested()) buf.writeVarInt(h);
				buf.writeVarInt(piece.role());
			},
			buf -> {
				double x = buf.readDouble();
				double y = buf.readDouble();
				double z = buf.readDouble();
				float rx = buf.readFloat();
				float ry = buf.readFloat();
				float rz = buf.readFloat();
				Identifier ore = buf.readIdentifier();
				int n = buf.readVarInt();
				var cells = new ArrayList<BlockPos>(n);
				for (int i = 0; i < n; i++) {

					cells.add(buf.readBlockPos());
				}
				int m = buf.readVarInt();
				var harv = new ArrayList<Integer>(m);
				for (int i = 0; i < m; i++) harv.add(buf.readVarInt());
				int role = buf.readVarInt();
				return new OrePiece(x, y, z, rx, ry, rz, ore, cells, harv, role);
			}
	);

	/**
	 * Bit k of the result is set when part k of the given cell has been removed; a negative index
	 * or one past the end of harvested reads as 0, so harvested may be shorter than cells.
	 */
	public int removedMask(int cell) {
		return cell >= 0 && cell < harvested.size() ? harvested.get(cell) : 0;
	}

	public boolean isPartRemoved(int cell, int part) {
		// For example, mask 0b101 with part 2 tests the value 4 and returns true.
		return (removedMask(cell) & (1 << part)) != 0;
	}

	public int removedCount(int cell) {
		return Integer.bitCount(removedMask(cell));
	}

	public OrePiece withPartRemoved(int cell, int part) {
		return withCellMask(cell, removedMask(cell) | (1 << part));
	}

	/**
	 * Marks parts 0 to budget-1 removed, replacing the cell's old mask; for example, budget 4 sets
	 * the mask to 15.
	 */
	public OrePiece withCellEmptied(int cell, int budget) {
		return withCellMask(cell, OreShape.fullMask(budget));
	}

	private OrePiece withCellMask(int cell, int mask) {
		// Copies each cell's current mask, padding missing entries with 0, so the new list has
		// exactly cells.size() entries; cell must lie in that range or set throws.
		List<Integer> next = new ArrayList<>(cells.size());
		for (int k = 0; k < cells.size(); k++) next.add(removedMask(k));
		next.set(cell, mask);
		return new OrePiece(x, y, z, rotX, rotY, rotZ, oreType, cells, next, role);
	}
}
