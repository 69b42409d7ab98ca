// Stand-in for the host (Minecraft 26.1): a pack on offer: where it is, how to open it, its metadata and placement.
package net.minecraft.server.packs.repository;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.world.flag.FeatureFlagSet;

public class Pack {
    public enum Position {
        TOP
    }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);
    }

    public record Metadata(Component description, PackCompatibility compatibility, FeatureFlagSet requestedFeatures,
                           List<String> overlays, boolean isHidden) {}

    private final PackLocationInfo location;
    private final ResourcesSupplier resources;

    /** Metadata and selection are not read here: every offered pack goes on top of the host's resources. */
    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
    }

    public PackResources open() { return resources.openPrimary(location); }
}
