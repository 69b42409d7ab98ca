/*
 * Per-level saved data holding a set of packed chunk keys and a disabled flag, created empty on
 * first lookup through the level's data storage. Mutators call setDirty only when the stored state
 * actually changes, so calls that change nothing trigger no save.
 */
package net.jaltator.ore.vein;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class OreSwapIndex extends SavedData {
	/**
	 * Writes the set as a list; a save lacking disabled loads as false.
	 */
	public static final Codec<OreSwapIndex> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.LONG.listOf().fieldOf("chunks").forGetter(s -> List.copyOf(s.chunks)),
			Codec.BOOL.optionalFieldOf("disabled", false).forGetter(s -> s.disabled)
	).apply(i, OreSwapIndex::new));

	public static final SavedDataType<OreSwapIndex> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("tactileore", "swap_index"),
			OreSwapIndex::new,
			CODEC
	);

	private final Set<Long> chunks;
	private boolean disabled;

	public OreSwapIndex() { this.chunks = new HashSet<>(); this.disabled = false; }
	private OreSwapIndex(List<Long> saved, boolean disabled) {
		this.chunks = new HashSet<>(saved);
		this.disabled = disabled;
	}

	public static OreSwapIndex get(ServerLevel level) {
		// When no saved data exists, computeIfAbsent builds an empty index through TYPE's
		// no-argument constructor.
		return level.getDataStorage().computeIfAbsent(TYPE);
	}

	public void add(long chunkKey) {
		if (chunks.add(chunkKey)) setDirty();
	}

	public void remove(long chunkKey) {
		if (chunks.remove(chunkKey)) setDirty();
	}

	/**
	 * Copies the keys into a new array in HashSet iteration order, which follows no sorting.
	 */
	public long[] snapshot() {
		long[] out = new long[chunks.size()];
		int k = 0;
		for (long l : chunks) out[k++] = l;
		return out;
	}

	public int size() { return chunks.size(); }

	public boolean isDisabled() { return disabled; }

	public void setDisabled(boolean value) {
		if (this.disabled != value) {
			this.disabled = value;
			setDirty();
		}
	}
}
