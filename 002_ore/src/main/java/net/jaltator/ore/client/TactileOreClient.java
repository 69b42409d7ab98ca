package net.jaltator.ore.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.jaltator.ore.client.icon.OreIconOverride;
import net.jaltator.ore.client.render.OreChunkEntityRenderer;
import net.jaltator.ore.client.render.OreSectionRenderer;
import net.jaltator.ore.client.render.OreShardEntityRenderer;
import net.jaltator.ore.client.render.OreVeinRenderer;
import net.jaltator.ore.registry.ModEntities;
import net.jaltator.ore.vein.OreVeinNetworking;

/**
 * Client-only mod entry point: entity rendering registration, the config screen
 * and the client ↔ server ore-vein sync.
 *
 * <p>{@code value = Dist.CLIENT} restricts these handlers to the physical client.
 */
@EventBusSubscriber(modid = "tactileore", value = Dist.CLIENT)
public final class TactileOreClient {

    private TactileOreClient() {}

    /** Enregistre la source de pack des icônes. */
    @SubscribeEvent
    public static void onAddPackFinders(AddPackFindersEvent event) {
        OreIconOverride.registerSource(event);
    }

    /** Registers the NeoForge configuration screen as this mod's config screen factory. */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        IConfigScreenFactory factory = ConfigurationScreen::new;
        // If no container has this id, no config screen is registered, and nothing reports it.
        ModList.get()
                .getModContainerById("tactileore")
                .ifPresent(mc -> mc.registerExtensionPoint(
                        IConfigScreenFactory.class, factory));
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.ORE_CHUNK.get(), OreChunkEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.ORE_SHARD.get(), OreShardEntityRenderer::new);
        // These register() calls add game-bus listeners. Running this handler twice would register
        // every listener twice.
        OreSectionRenderer.register();
        OreVeinRenderer.register();
        OreVeinCache.register();
        OreDebris.register();
        OreMiningClient.register();

        // Server → client: store the chunk's pieces and mark its section dirty.
        OreVeinNetworking.CLIENT_SYNC = (chunkKey, pieces) -> {
            // The sections of pieces gone from the list need a new compile too, or they stay drawn.
            OreSectionRenderer.markChunkDirty(chunkKey, OreClientPieces.get(chunkKey));
            OreClientPieces.accept(chunkKey, pieces);
            OreSectionRenderer.markChunkDirty(chunkKey, pieces);
            // Aiming and client collision read the exposure cache: rebuild it on the next tick.
            OreVeinCache.markStale(chunkKey);
        };
        // Chunk loaded client-side: ask the server for its pieces.
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Load loadEvent) -> {
            // Load also fires on the server side. Only the client asks, once per loaded chunk, and
            // the reply comes back through CLIENT_SYNC.
            if (loadEvent.getLevel().isClientSide()) {
                ClientPacketDistributor.sendToServer(
                        new OreVeinNetworking.Request(loadEvent.getChunk().getPos().pack()));
            }
        });
        // Chunk unloaded client-side: drop its pieces.
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Unload unloadEvent) -> {
            if (unloadEvent.getLevel().isClientSide()) {
                // OreVeinCache drops its own entry for this chunk in its own unload listener.
                OreClientPieces.remove(unloadEvent.getChunk().getPos().pack());
            }
        });
        // Client level unloaded: empty the client caches.
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload levelEvent) -> {
            // Chunk keys carry no dimension. Clearing every client cache here stops entries from
            // one level being read as chunks of the next.
            if (levelEvent.getLevel().isClientSide()) {
                OreClientPieces.clear();
                OreVeinCache.clear();
                OreClientCollision.clear();
            }
        });

        // Mise à jour des icônes à chaque tick client.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post tickEvent) ->
                OreIconOverride.clientTick());
    }
}
