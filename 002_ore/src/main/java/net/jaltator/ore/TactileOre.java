/*
 * Entry point of the mod. The constructor attaches the entity and attachment registers and the
 * network-packet listener to the mod bus, and registers the client config spec. It then
 * initialises the vein subsystems, the disable hook and the commands. Last, it adds two game-bus
 * listeners that pass the running MinecraftServer to OreTypes.
 */
package net.jaltator.ore;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.jaltator.ore.command.TactileOreCommands;
import net.jaltator.ore.config.TactileOreConfig;
import net.jaltator.ore.registry.ModAttachments;
import net.jaltator.ore.registry.ModEntities;
import net.jaltator.ore.type.OreTypes;
import net.jaltator.ore.vein.OreDisable;
import net.jaltator.ore.vein.OreFusion;
import net.jaltator.ore.vein.OreLiaisonLinker;
import net.jaltator.ore.vein.OreVeinConverter;
import net.jaltator.ore.vein.OreVeinNetworking;
import net.jaltator.ore.vein.OreVeins;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(TactileOre.MOD_ID)
public final class TactileOre {

    public static final String MOD_ID = "tactileore";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * NeoForge supplies the mod bus and container, so deferred registers must be attached to
     * modBus here, before its registration events fire.
     */
    public TactileOre(IEventBus modBus, ModContainer container) {
        ModEntities.ENTITY_TYPES.register(modBus);
        ModAttachments.ATTACHMENT_TYPES.register(modBus);

        // Enregistre les paquets réseau.
        modBus.addListener(OreVeinNetworking::register);

        // Config client.
        container.registerConfig(ModConfig.Type.CLIENT, TactileOreConfig.SPEC);

        OreVeins.init();
        OreVeinConverter.init();
        OreFusion.init();
        OreLiaisonLinker.init();

        OreDisable.register();

        TactileOreCommands.register();

        // Capture le MinecraftServer pour le registre de types (démarrage serveur + sync datapack).
        NeoForge.EVENT_BUS.addListener(
            (ServerStartedEvent event) -> OreTypes.setServerContext(event.getServer()));
        // Datapack sync fires on player join and on reload, so OreTypes also gets the server again
        // after a reload, not only at startup.
        NeoForge.EVENT_BUS.addListener(
            (OnDatapackSyncEvent event) -> OreTypes.setServerContext(event.getPlayerList().getServer()));

        LOGGER.info("Tactile: Ore (NeoForge 26.1) initialisé.");
    }
}
