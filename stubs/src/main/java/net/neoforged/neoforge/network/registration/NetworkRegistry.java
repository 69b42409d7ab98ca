// Stand-in for NeoForge 26.1: a loopback network in one process. A payload is encoded with its stream codec,
// decoded, and handed to the handler registered for the other side; work it queues runs on that side's tick.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private NetworkRegistry() {}

    private record Entry(String version, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler) {}

    private static final Map<CustomPacketPayload.Type<?>, Entry> TO_CLIENT = new HashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, Entry> TO_SERVER = new HashMap<>();
    private static final Queue<Runnable> CLIENT_WORK = new ArrayDeque<>();
    /** The server player the one client plays as; null while no client is connected. */
    private static ServerPlayer connected;
    /** The client's own player, handed to client-side handlers. */
    private static Player clientPlayer;

    static void register(CustomPacketPayload.Type<?> type, String version,
                         StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler, boolean toClient) {
        (toClient ? TO_CLIENT : TO_SERVER).put(type, new Entry(version, codec, handler));
    }

    public static String version(CustomPacketPayload.Type<?> type) {
        Entry e = TO_CLIENT.containsKey(type) ? TO_CLIENT.get(type) : TO_SERVER.get(type);
        return e == null ? null : e.version();
    }

    /** Host side: the client connects as this server player (and plays as that client player). */
    public static void connect(ServerPlayer serverPlayer, Player localPlayer) {
        connected = serverPlayer;
        clientPlayer = localPlayer;
    }

    public static ServerPlayer connectedPlayer() { return connected; }

    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        if (player != connected) return; // no client behind that player
        deliver(TO_CLIENT, payload, new IPayloadContext() {
            public Player player() { return clientPlayer; }
            public void enqueueWork(Runnable work) { CLIENT_WORK.add(work); }
        });
    }

    public static void sendToServer(ServerPlayer from, CustomPacketPayload payload) {
        deliver(TO_SERVER, payload, new IPayloadContext() {
            public Player player() { return from; }
            public void enqueueWork(Runnable work) { from.level().getServer().execute(work); }
        });
    }

    /** Runs the work client-side handlers queued (the client's tick calls it). */
    public static void runClientWork() {
        for (int n = CLIENT_WORK.size(); n > 0; n--) CLIENT_WORK.poll().run();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(Map<CustomPacketPayload.Type<?>, Entry> side, CustomPacketPayload payload, IPayloadContext ctx) {
        Entry e = side.get(payload.type());
        if (e == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        ((StreamCodec) e.codec()).encode(buf, payload);
        ((IPayloadHandler) e.handler()).handle(((StreamCodec) e.codec()).decode(buf), ctx);
    }
}
