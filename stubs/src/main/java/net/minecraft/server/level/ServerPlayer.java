// Stand-in for the host (Minecraft 26.1): a connected player on the server; keeps the messages it got.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final List<Component> messages = new ArrayList<>();
    private final ServerLevel serverLevel;
    private int permissionLevel;

    public ServerPlayer(ServerLevel level, int permissionLevel) {
        super(level);
        this.serverLevel = level;
        this.permissionLevel = permissionLevel;
    }

    @Override public ServerLevel level() { return serverLevel; }

    /**
     * Messages are only kept in the list; the game sends them to the player's client.
     */
    public void sendSystemMessage(Component message) { messages.add(message); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(serverLevel.getServer(), serverLevel, this, permissionLevel);
    }
}
