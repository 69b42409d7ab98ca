/*
 * Registers four custom payloads under version "1" and moves ore-piece lists between server and
 * client. The server sends whole-chunk Sync payloads in two ways: to every player tracking a chunk
 * through pushToTrackers, or to one player in answer to a Request. On the client, each received
 * list is handed to the replaceable CLIENT_SYNC callback. The client-to-server payloads ask for a
 * chunk's pieces, chip one part of an embedded piece, or harvest an ore chunk entity. Every
 * handler defers its work with enqueueWork before it touches the level or the callback. Each codec
 * decodes fields in the same order it encodes them.
 */
package net.jaltator.ore.vein;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.jaltator.ore.entity.OreChunkEntity;

/**
 * Sync réseau du minerai. Veines vivent en attachement de chunk :
 *
 *  - {@link Sync} : server → client, tous les OrePieces d'un chunk.
 *  - {@link ChipRequest} : client → serveur, minage d'un morceau validé
 *    côté serveur puis appliqué aux pieces.
 */
public final class OreVeinNetworking {

    /** Côté client : reçoit les pieces d'un chunk. */
    public static volatile BiConsumer<Long, List<OrePiece>> CLIENT_SYNC =
            (chunkPos, pieces) -> {};

    /**
     * Static holder only; the class has no instances.
     */
    private OreVeinNetworking() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // All four payloads share this version string, so a change to any codec layout affects the
        // whole channel.
        PayloadRegistrar reg = event.registrar("1");

        // CLIENT_SYNC is read when the queued work runs, not at registration, so a callback
        // installed later replaces the no-op default.
        reg.playToClient(Sync.TYPE, Sync.STREAM_CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> CLIENT_SYNC.accept(payload.chunkPos(), payload.pieces())));

        reg.playToServer(ChipRequest.TYPE, ChipRequest.STREAM_CODEC, (payload, ctx) -> {
            // The cast holds because playToServer handlers only receive packets sent by a player
            // to the server.
            ServerPlayer sp = (ServerPlayer) ctx.player();
            // The packet carries only the chunk, the core coordinates and indices; chipEmbedded
            // checks each of them against the stored pieces before it changes anything.
            ctx.enqueueWork(() -> OreVeins.chipEmbedded(sp.level(), sp,
                    payload.chunkPos(), payload.x(), payload.y(), payload.z(),
                    payload.cell(), payload.part()));
        });

        // Récolte d'une entité chunk de minerai.
        reg.playToServer(HarvestChunk.TYPE, HarvestChunk.STREAM_CODEC, (payload, ctx) -> {
            ServerPlayer sp = (ServerPlayer) ctx.player();
            ctx.enqueueWork(() -> {
                // The id is looked up in the sender's current level; a missing entity or one that
                // is not an OreChunkEntity is ignored without a reply.
                Entity e = sp.level().getEntity(payload.entityId());
                if (e instanceof OreChunkEntity chunk) chunk.harvest(sp);
            });
        });

        reg.playToServer(Request.TYPE, Request.STREAM_CODEC, (payload, ctx) -> {
            ServerPlayer sp = (ServerPlayer) ctx.player();
            ctx.enqueueWork(() -> {
                ServerLevel level = sp.level();
                // The packed long is the same value the server produces with cp.pack() in
                // pushToTrackers.
                ChunkPos cp = ChunkPos.unpack(payload.chunkPos());
                // Unloaded chunks are skipped, so the getChunk call below only ever reads a chunk
                // that is already present.
                if (!level.hasChunk(cp.x(), cp.z())) return;
                // Même critère que pushToTrackers : seuls les trackers du chunk le reçoivent.
                if (!level.getChunkSource().chunkMap.getPlayers(cp, false).contains(sp)) return;
                LevelChunk chunk = level.getChunk(cp.x(), cp.z());
                List<OrePiece> pieces = OreVeins.get(chunk);
                // A chunk without pieces gets no reply at all, unlike pushToTrackers, which sends
                // empty lists too.
                if (pieces.isEmpty()) return;
                // The reply echoes the requested packed position instead of re-packing cp.
                PacketDistributor.sendToPlayer(sp, new Sync(payload.chunkPos(), List.copyOf(pieces)));
            });
        });
    }

    /** Diffuse tous les OrePieces d'un chunk à ses trackers. */
    public static void pushToTrackers(ServerLevel level, LevelChunk chunk) {
        ChunkPos cp = chunk.getPos();
        // Even an empty list is sent, so trackers are still told about a chunk whose last piece
        // was removed.
        List<OrePiece> pieces = OreVeins.get(chunk);
        // The list is passed through List.copyOf before it is placed in the payload.
        Sync payload = new Sync(cp.pack(), List.copyOf(pieces));
        PacketDistributor.sendToPlayersTrackingChunk(level, cp, payload);
    }

    /** Server → client : tous les OrePieces d'un chunk. */
    public record Sync(long chunkPos, List<OrePiece> pieces) implements CustomPacketPayload {
        /**
         * Every payload id in this class uses the "tactileore" namespace.
         */
        public static final Type<Sync> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("tactileore", "ore_sync"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Sync> STREAM_CODEC = StreamCodec.of(
                (buf, s) -> {
                    // Wire layout: the packed chunk position as a varlong, the piece count as a
                    // varint, then each piece in list order through OrePiece.STREAM_CODEC.
                    buf.writeVarLong(s.chunkPos());
                    buf.writeVarInt(s.pieces().size());
                    for (OrePiece p : s.pieces()) OrePiece.STREAM_CODEC.encode(buf, p);
                },
                buf -> {
                    long chunkPos = buf.readVarLong();
                    // The count read here decides how many pieces are decoded; the decoder relies
                    // on the encoder having written the list size first.
                    int n = buf.readVarInt();
                    List<OrePiece> pieces = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) pieces.add(OrePiece.STREAM_CODEC.decode(buf));
                    return new Sync(chunkPos, pieces);
                });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client → serveur : demande la sync d'un chunk. */
    public record Request(long chunkPos) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("tactileore", "ore_request"));
        /**
         * The request carries only the packed chunk position; the server works out which pieces to
         * send.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> STREAM_CODEC = StreamCodec.of(
                (buf, r) -> buf.writeVarLong(r.chunkPos()),
                buf -> new Request(buf.readVarLong()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Client → serveur : récolte d'une entité {@code OreChunkEntity},
     * appliquée par {@code OreChunkEntity.harvest}.
     */
    public record HarvestChunk(int entityId) implements CustomPacketPayload {
        public static final Type<HarvestChunk> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("tactileore", "ore_harvest_chunk"));
        /**
         * The entity's network id is sent as a varint.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, HarvestChunk> STREAM_CODEC = StreamCodec.of(
                (buf, h) -> buf.writeVarInt(h.entityId()),
                buf -> new HarvestChunk(buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Client → serveur : minage du morceau {@code part} de la cellule
     * {@code cell} de la piece dont le cœur est en (x, y, z).
     */
    public record ChipRequest(long chunkPos, double x, double y, double z,
                              int cell, int part) implements CustomPacketPayload {
        public static final Type<ChipRequest> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("tactileore", "ore_chip"));
        /**
         * The core coordinates travel as full doubles because chipEmbedded compares them to the
         * stored cores with a tolerance of 1e-6. The cell and part indices follow as varints.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ChipRequest> STREAM_CODEC = StreamCodec.of(
                (buf, c) -> {
                    buf.writeVarLong(c.chunkPos());
                    buf.writeDouble(c.x());
                    buf.writeDouble(c.y());
                    buf.writeDouble(c.z());
                    buf.writeVarInt(c.cell());
                    buf.writeVarInt(c.part());
                },
                buf -> new ChipRequest(
                        buf.readVarLong(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                        buf.readVarInt(), buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
