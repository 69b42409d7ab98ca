// Stand-in for the host (Minecraft 26.1): an open pack that serves files by id.
package net.minecraft.server.packs;

import java.io.InputStream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources {
    String packId();

    /** The file {@code <type dir>/<namespace>/<path>}, or null when the pack has none. */
    IoSupplier<InputStream> getResource(PackType type, Identifier location);
}
