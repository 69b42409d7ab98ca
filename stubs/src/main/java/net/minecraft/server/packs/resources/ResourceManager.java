// Stand-in for the host (Minecraft 26.1): serves a file by id from the first pack that has it, top pack first.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class ResourceManager {
    private final PackType type;
    private final List<PackResources> packsTopFirst;

    public ResourceManager(PackType type, List<PackResources> packsTopFirst) {
        this.type = type;
        this.packsTopFirst = List.copyOf(packsTopFirst);
    }

    public Optional<Resource> getResource(Identifier location) {
        for (PackResources pack : packsTopFirst) {
            IoSupplier<InputStream> stream = pack.getResource(type, location);
            if (stream != null) return Optional.of(new Resource(pack, stream));
        }
        return Optional.empty();
    }
}
