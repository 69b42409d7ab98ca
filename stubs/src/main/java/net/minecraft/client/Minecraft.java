// Stand-in for the host (Minecraft 26.1): the one client: its level, player, options, renderers, resources and tick.
package net.minecraft.client;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public final Options options = new Options();
    public Screen screen;
    public HitResult hitResult;
    public MultiPlayerGameMode gameMode;
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final File gameDirectory;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final List<Path> resourceRoots;
    private final List<RepositorySource> packSources = new ArrayList<>();
    private ResourceManager resourceManager;

    private Minecraft(Path gameDirectory, List<Path> resourceRoots) {
        this.gameDirectory = gameDirectory.toFile();
        this.resourceRoots = List.copyOf(resourceRoots);
    }

    public static Minecraft getInstance() { return instance; }

    /**
     * Host side: makes the client (it replaces any earlier one), posts {@link AddPackFindersEvent} for client
     * resources on the mod bus, keeps the sources offered there, and loads the resources.
     */
    public static Minecraft start(IEventBus modBus, Path gameDirectory, List<Path> resourceRoots) {
        Minecraft mc = new Minecraft(gameDirectory, resourceRoots);
        instance = mc;
        modBus.post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, mc.packSources::add));
        mc.reloadResourcePacks();
        return mc;
    }

    /** Host side: joins the server player's game: a new client level, a local player where it stands, the loopback connected. */
    public LocalPlayer connect(ServerPlayer serverPlayer) {
        level = new ClientLevel();
        player = new LocalPlayer(level);
        level.players().add(player);
        player.snapTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
        player.getAbilities().instabuild = serverPlayer.getAbilities().instabuild;
        player.setItemInHand(InteractionHand.MAIN_HAND, serverPlayer.getMainHandItem());
        gameMode = new MultiPlayerGameMode();
        NetworkRegistry.connect(serverPlayer, player);
        return player;
    }

    /** Host side: leaves the game: posts {@link LevelEvent.Unload} for the client level, then drops level and player. */
    public void disconnect() {
        if (level != null) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        level = null;
        player = null;
        gameMode = null;
        hitResult = null;
        NetworkRegistry.connect(null, null);
    }

    /** Host side: one client tick: the work client handlers queued, then {@link ClientTickEvent.Pre} and {@link ClientTickEvent.Post}. */
    public void tick() {
        NetworkRegistry.runClientWork();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    public DeltaTracker getDeltaTracker() { return deltaTracker; }

    public ResourceManager getResourceManager() { return resourceManager; }

    /** Asks the pack sources again: the packs they offer now sit above the host's resource roots (last offered on top). */
    public CompletableFuture<Void> reloadResourcePacks() {
        List<PackResources> topFirst = new ArrayList<>();
        for (RepositorySource source : packSources) source.loadPacks(pack -> topFirst.add(0, pack.open()));
        for (Path root : resourceRoots) {
            topFirst.add(new PathPackResources(new PackLocationInfo(root.toString(), Component.literal(root.toString()),
                    PackSource.BUILT_IN, Optional.empty()), root));
        }
        resourceManager = new ResourceManager(PackType.CLIENT_RESOURCES, topFirst);
        return CompletableFuture.completedFuture(null);
    }
}
