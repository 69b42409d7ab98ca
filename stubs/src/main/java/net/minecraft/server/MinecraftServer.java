// Stand-in for the host (Minecraft 26.1): levels, players, a task queue run on each tick, recipes and fuels.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.entity.FuelValues;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    /** Messages sent to the server console. */
    public final List<Component> consoleMessages = new ArrayList<>();

    private final List<ServerLevel> levels = new ArrayList<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final RecipeManager recipeManager;
    private final FuelValues fuelValues = new FuelValues();

    public MinecraftServer() {
        Bootstrap.bootStrap();
        recipeManager = new RecipeManager();
    }

    public void addLevel(ServerLevel level) { levels.add(level); }

    /**
     * The first level added counts as the overworld; the game picks it by its dimension key.
     */
    public ServerLevel overworld() { return levels.get(0); }

    public Iterable<ServerLevel> getAllLevels() { return levels; }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public RecipeManager getRecipeManager() { return recipeManager; }

    public FuelValues fuelValues() { return fuelValues; }

    public void execute(Runnable task) { tasks.add(task); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), null, 4);
    }

    public void sendSystemMessage(Component message) { consoleMessages.add(message); }

    /** One tick: the queued tasks, every level, then {@link ServerTickEvent.Post}. */
    public void tickServer() {
        for (int n = tasks.size(); n > 0; n--) tasks.poll().run();
        for (ServerLevel level : levels) level.tick();
        // Only the Post event is posted; NeoForge also posts ServerTickEvent.Pre before the tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
