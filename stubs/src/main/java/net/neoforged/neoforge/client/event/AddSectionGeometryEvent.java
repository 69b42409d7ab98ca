// Stand-in for NeoForge 26.1: collects extra renderers for a section's mesh; the host runs them over a region.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.BlockPos;
import net.neoforged.bus.api.Event;

public class AddSectionGeometryEvent extends Event {
    @FunctionalInterface
    public interface AdditionalSectionRenderer {
        void render(SectionRenderingContext context);
    }

    public static final class SectionRenderingContext {
        private final BlockAndTintGetter region;
        /** One recording buffer per layer, for the host to read. */
        public final Map<ChunkSectionLayer, BufferBuilder> buffers = new EnumMap<>(ChunkSectionLayer.class);

        public SectionRenderingContext(BlockAndTintGetter region) { this.region = region; }

        public BlockAndTintGetter getRegion() { return region; }

        public VertexConsumer getOrCreateChunkBuffer(ChunkSectionLayer layer) {
            return buffers.computeIfAbsent(layer, l -> new BufferBuilder());
        }
    }

    private final BlockPos sectionOrigin;
    private final BlockAndTintGetter region;
    private final List<AdditionalSectionRenderer> renderers = new ArrayList<>();

    public AddSectionGeometryEvent(BlockPos sectionOrigin, BlockAndTintGetter region) {
        this.sectionOrigin = sectionOrigin;
        this.region = region;
    }

    public BlockPos getSectionOrigin() { return sectionOrigin; }

    public void addRenderer(AdditionalSectionRenderer renderer) { renderers.add(renderer); }

    /** Host side: the section compile: runs every renderer added, over the region, and returns what they emitted. */
    public SectionRenderingContext runRenderers() {
        SectionRenderingContext context = new SectionRenderingContext(region);
        for (AdditionalSectionRenderer r : renderers) r.render(context);
        return context;
    }
}
