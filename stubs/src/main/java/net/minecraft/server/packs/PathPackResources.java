// Stand-in for the host (Minecraft 26.1): a pack served from a folder.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final PackLocationInfo location;
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        this.location = location;
        this.root = root;
    }

    @Override public String packId() { return location.id(); }

    @Override public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        // This stub joins the id's path unchecked, while vanilla first splits and validates it and
        // returns null for an invalid path.
        Path file = root.resolve(type.getDirectory()).resolve(id.getNamespace()).resolve(id.getPath());
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    public static class PathResourcesSupplier implements Pack.ResourcesSupplier {
        private final Path root;

        public PathResourcesSupplier(Path root) { this.root = root; }

        @Override public PackResources openPrimary(PackLocationInfo location) { return new PathPackResources(location, root); }
    }
}
