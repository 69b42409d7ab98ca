/*
 * Runs client-side mining of ore pieces: on each client tick, while attack is held with no screen
 * open, it either breaks the ore chunk entity under the crosshair or ray-casts against the parts
 * of exposed ore pieces listed by OreVeinCache in the 5x5 chunks around the player. Break progress
 * builds up from the ore's source block destroy speed. At 1.0 a HarvestChunk or ChipRequest packet
 * goes to the server and shatter particles play. Static fields hold the one break in progress, so
 * register must be called once to hook the tick and attack-key listeners that drive them. After a
 * chip, that part is treated as removed for a few ticks so aiming moves past it before the
 * server's update arrives.
 */
package net.jaltator.ore.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.jaltator.ore.client.procedural.ProceduralOre;
import net.jaltator.ore.entity.OreChunkEntity;
import net.jaltator.ore.type.OreType;
import net.jaltator.ore.type.OreTypes;
import net.jaltator.ore.vein.OreBodyElements;
import net.jaltator.ore.vein.OreField;
import net.jaltator.ore.vein.OrePiece;
import net.jaltator.ore.vein.OreVeinNetworking;

public final class OreMiningClient {

    private OreMiningClient() {
    }

    /**
     * Added to each part's radius in the hit test and when placing the probe point on the part's
     * surface, so thin tips stay hittable.
     */
    private static final double HIT_PADDING = 0.06;

    private static final float PART_SPEED = 1.0f;

    /**
     * A cell whose centre is more than 3.5 blocks off the view ray (squared limit 12.25) is
     * skipped before its parts are built.
     */
    private static final double CELL_PRUNE_PERP = 3.5;

    /**
     * Radius 2 searches 5x5 = 25 chunk columns centred on the player's chunk.
     */
    private static final int MINING_CHUNK_RADIUS = 2;

    /**
     * At most one of breakEntity and breakTarget is set by a tick. progress and feedbackTimer
     * belong to whichever one is set and restart when it changes.
     */
    private static OreChunkEntity breakEntity;
    private static Target breakTarget;
    /**
     * True once the ChipRequest for breakTarget has gone out; it freezes progress at 1.0 until the
     * target changes.
     */
    private static boolean sent;
    private static float progress;
    private static int feedbackTimer;

    /**
     * Creative-mode gate: cleared by an instant break and set again only when the attack key is
     * released, so one press breaks one thing.
     */
    private static boolean armed = true;

    /**
     * chunkPos is the packed chunk key the piece was found under, part is the id taken from column
     * 0 of fieldPartBounds, and aim is the point on the part's axis nearest the ray.
     */
    public record Target(long chunkPos, OrePiece piece, int cell, int part, Vec3 aim) {}

    /**
     * Returns the nearest part the look ray hits within reach whose facing surface is in open air,
     * or null when nothing qualifies.
     */
    public static Target findTarget(Minecraft client) {
        LocalPlayer player = client.player;
        ClientLevel world = client.level;
        if (player == null || world == null) return null;

        double reach = player.blockInteractionRange();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0f);

        // Any vanilla hit, on a block or an entity, lowers stopDist so that parts lying behind it
        // are rejected further down.
        double stopDist = reach;
        var vanillaHit = client.hitResult;
        if (vanillaHit != null && vanillaHit.getType() != HitResult.Type.MISS) {
            stopDist = Math.min(stopDist, eye.distanceTo(vanillaHit.getLocation()));
        }

        // Arithmetic shift floors negative values: block x -17 gives chunk -2.
        int cx = player.getBlockX() >> 4;
        int cz = player.getBlockZ() >> 4;

        double bestT = Double.MAX_VALUE;
        Target best = null;

        for (int dx = -MINING_CHUNK_RADIUS; dx <= MINING_CHUNK_RADIUS; dx++) {
            for (int dz = -MINING_CHUNK_RADIUS; dz <= MINING_CHUNK_RADIUS; dz++) {
                long key = ChunkPos.pack(cx + dx, cz + dz);
                for (var ex : OreVeinCache.exposed(key)) {
                    var p = ex.piece();
                    int bodySeed = OreBodyElements.bodySeed(p.rotX(), p.rotY(), p.rotZ());
                    int hero = OreBodyElements.heroCellIndex(p.cells());

                    float[][] cellCenters = OreClusterView.cellLocals(p);
                    for (int cell = 0; cell < cellCenters.length; cell++) {
                        // Le front de taille ne s'éveille qu'une fois la case PÉRIMÉTRIQUEMENT
                        // dégagée. Intérieure (aucune face à l'air) → inaccessible, comme le monde.
                        if ((ex.visibleMask() & (1 << cell)) == 0) continue;

                        Vec3 cc = OreClusterView.toWorld(p,
                                cellCenters[cell][0], cellCenters[cell][1], cellCenters[cell][2]);
                        double dcx = cc.x - eye.x, dcy = cc.y - eye.y, dcz = cc.z - eye.z;
                        // tc projects the cell centre onto look, which getViewVector returns at
                        // unit length; perp2 is then the squared distance off the ray by
                        // Pythagoras.
                        double tc = dcx * look.x + dcy * look.y + dcz * look.z;
                        if (tc < -1.0 || tc > reach + 1.0) continue;
                        double perp2 = dcx * dcx + dcy * dcy + dcz * dcz - tc * tc;
                        if (perp2 > CELL_PRUNE_PERP * CELL_PRUNE_PERP) continue;

                        // budget is the number of parts the cell is split into; the removed mask
                        // and the outward direction from OreField are passed along with it.
                        int budget = OreBodyElements.morceauCount(
                                bodySeed, p.cells().get(cell), cell == hero, p.role());
                        int removed = p.removedMask(cell);
                        var parts = ProceduralOre.fieldPartBounds(bodySeed, cell,
                                cellCenters[cell][0], cellCenters[cell][1], cellCenters[cell][2],
                                budget, p.role(), removed, OreTypes.byId(p.oreType()),
                                OreField.frozenOutward(client.level, p.cells().get(cell)));
                        // Each row holds the part id, the two axis end points in piece-local
                        // space, the base and top radii, and the fraction of the axis that is
                        // shaft.
                        for (float[] part : parts) {
                            int mo = (int) part[0];

                            // Skips the part just chipped, so for a few ticks the search lands on
                            // what lies behind it.
                            if (isPredictedRemoved(key, p, cell, mo)) continue;

                            Vec3 a = OreClusterView.toWorld(p, part[1], part[2], part[3]);
                            Vec3 b = OreClusterView.toWorld(p, part[4], part[5], part[6]);
                            double[] hit = rayCapsule(eye, look, a, b);
                            double t = hit[0], dist = hit[1], s = hit[5];
                            double wBase = part[7], wTop = part[8], shaftFrac = part[9];
                            // Radius widens from base to top along the shaft, then tapers to a point at the tip.
                            double rLocal;
                            // Example: wBase 0.1, wTop 0.2, shaftFrac 0.5 give 0.15 at s 0.25 and
                            // 0.1 at s 0.75. A near-zero shaftFrac uses wTop throughout and avoids
                            // dividing by zero.
                            if (shaftFrac <= 0.0001) rLocal = wTop;
                            else if (s <= shaftFrac) rLocal = wBase + (wTop - wBase) * (s / shaftFrac);
                            else rLocal = wTop * (1.0 - (s - shaftFrac) / (1.0 - shaftFrac));
                            double rr = rLocal + HIT_PADDING;
                            if (dist > rr) continue;
                            if (t < 0.0 || t > reach) continue;
                            if (t >= bestT) continue;
                            // t - rr approximates where the ray enters the part, so a part whose
                            // surface starts before the vanilla hit still wins.
                            if (t - rr > stopDist) continue;
                            // The probe point is moved from the axis point toward the eye by rr,
                            // which places it on the part's surface facing the player.
                            double sx = hit[2], sy = hit[3], sz = hit[4];
                            double tox = eye.x - sx, toy = eye.y - sy, toz = eye.z - sz;
                            double tl = Math.sqrt(tox * tox + toy * toy + toz * toz);
                            double inv = tl > 1.0e-6 ? rr / tl : 0.0;
                            double fx = sx + tox * inv, fy = sy + toy * inv, fz = sz + toz * inv;
                            // Rejects parts whose facing surface lies inside a non-air block, so
                            // ore can only be struck from an open side.
                            if (!world.getBlockState(BlockPos.containing(fx, fy, fz)).isAir()) continue;

                            bestT = t;
                            best = new Target(key, p, cell, mo, new Vec3(sx, sy, sz));
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Finds the closest pair of points between the ray eye + t*look and the segment a + s*(b-a),
     * then returns t, their distance, the segment point and s.
     */
    private static double[] rayCapsule(Vec3 eye, Vec3 look, Vec3 a, Vec3 b) {
        double ex = b.x - a.x, ey = b.y - a.y, ez = b.z - a.z;
        double wx = eye.x - a.x, wy = eye.y - a.y, wz = eye.z - a.z;
        double bb = look.x * ex + look.y * ey + look.z * ez;
        double cc = ex * ex + ey * ey + ez * ez;
        double dd = look.x * wx + look.y * wy + look.z * wz;
        double ee = ex * wx + ey * wy + ez * wz;
        double denom = cc - bb * bb;
        // A ray parallel to the segment has no single closest s, so s falls back to 0, the a end.
        double s = denom > 1.0e-9 ? (ee - bb * dd) / denom : 0.0;
        s = s < 0.0 ? 0.0 : (s > 1.0 ? 1.0 : s);
        double t = s * bb - dd;
        // When the closest point would be behind the eye, t is pinned to 0 and the eye itself is
        // projected onto the segment.
        if (t < 0.0) {
            t = 0.0;
            s = cc > 1.0e-9 ? ee / cc : 0.0;
            s = s < 0.0 ? 0.0 : (s > 1.0 ? 1.0 : s);
        }
        double sx = a.x + ex * s, sy = a.y + ey * s, sz = a.z + ez * s;
        double rx = eye.x + look.x * t, ry = eye.y + look.y * t, rz = eye.z + look.z * t;
        double dx = rx - sx, dy = ry - sy, dz = rz - sz;
        return new double[]{t,
                Math.sqrt(dx * dx + dy * dy + dz * dz),
                sx, sy, sz, s};
    }

    /**
     * Runs the full ray search each time it is called.
     */
    public static boolean isAimingEmbedded(Minecraft client) {
        return findTarget(client) != null;
    }

    private static OreChunkEntity aimedChunk(Minecraft client) {
        if (client.hitResult instanceof EntityHitResult ehr
                && ehr.getEntity() instanceof OreChunkEntity chunk
                && !chunk.isRemoved()) return chunk;
        return null;
    }

    /**
     * True for a live ore chunk entity under the crosshair or for embedded ore in view.
     */
    public static boolean shouldCancelAttack(Minecraft client) {
        return aimedChunk(client) != null || isAimingEmbedded(client);
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(
                (ClientTickEvent.Post event) -> onClientTick(Minecraft.getInstance()));
        // The vanilla attack (and its swing) is cancelled while the crosshair is on ore.
        NeoForge.EVENT_BUS.addListener((InputEvent.InteractionKeyMappingTriggered event) -> {
            // Cancelling the attack and its swing hands the click over to onClientTick's own
            // mining.
            if (event.isAttack() && shouldCancelAttack(Minecraft.getInstance())) {
                event.setSwingHand(false);
                event.setCanceled(true);
            }
        });
    }

    private static void onClientTick(Minecraft client) {
        // Counted before the early returns, so the prediction lifetime runs in every tick,
        // including those with no player.
        tickCounter++;
        if (client.player == null || client.level == null) {
            reset();
            return;
        }

        boolean holding = client.options.keyAttack.isDown() && client.screen == null;
        if (!holding) {
            armed = true;
            reset();
            return;
        }

        // A targeted chunk entity takes priority over embedded ore; the embedded state is cleared
        // so returning to it starts from zero.
        var chunk = aimedChunk(client);
        if (chunk != null) {
            breakTarget = null;
            sent = false;
            breakChunkTick(client, chunk);
            return;
        }

        var t = findTarget(client);
        if (t != null) {
            breakEntity = null;
            breakEmbeddedTick(client, t);
            return;
        }
        reset();
    }

    private static void breakChunkTick(Minecraft client, OreChunkEntity chunk) {
        // In creative mode, breaking is instant and fires once per key press through armed.
        if (client.player.getAbilities().instabuild) {
            if (!armed) return;
            armed = false;
            client.player.swing(InteractionHand.MAIN_HAND);
            chunkShatterFx(client, chunk);
            ClientPacketDistributor.sendToServer(new OreVeinNetworking.HarvestChunk(chunk.getId()));
            return;
        }
        if (breakEntity != chunk) {
            breakEntity = chunk;
            progress = 0.0f;
            feedbackTimer = 0;
        }
        BlockPos pos = BlockPos.containing(chunk.getX(), chunk.getY(), chunk.getZ());
        // Example: a destroy progress of 0.05 per tick reaches 1.0 after 20 ticks.
        progress += breakDelta(client, chunk.getOreType(), pos) * PART_SPEED;
        // Swing and feedback run on every fourth tick (0, 4, 8, ...).
        if (feedbackTimer % 4 == 0) {
            client.player.swing(InteractionHand.MAIN_HAND);
            breakFeedback(client, chunk.getOreType(), chunk.getX(), chunk.getY(), chunk.getZ());
        }
        feedbackTimer++;
        if (progress >= 1.0f) {
            chunkShatterFx(client, chunk);
            ClientPacketDistributor.sendToServer(new OreVeinNetworking.HarvestChunk(chunk.getId()));
            // Progress restarts at 0, so holding on the same entity would harvest it again after a
            // further full break.
            progress = 0.0f;
        }
    }

    private static void breakEmbeddedTick(Minecraft client, Target t) {
        if (client.player.getAbilities().instabuild) {
            if (!armed) return;
            armed = false;
            OrePiece p = t.piece();
            client.player.swing(InteractionHand.MAIN_HAND);
            ClientPacketDistributor.sendToServer(new OreVeinNetworking.ChipRequest(
                    t.chunkPos(), p.x(), p.y(), p.z(), t.cell(), t.part()));
            breakMorceauFx(client, p, t.cell(), t.part());
            return;
        }
        // Halts any vanilla block breaking the game mode has running while ore is being mined.
        client.gameMode.stopDestroyBlock();
        // Compared with sameTarget, so moving the aim point within the same part keeps the
        // progress.
        if (breakTarget == null || !sameTarget(breakTarget, t)) {
            breakTarget = t;
            progress = 0.0f;
            feedbackTimer = 0;
            sent = false;
        }
        OrePiece p = t.piece();
        BlockPos pos = BlockPos.containing(p.x(), p.y(), p.z());
        if (!sent) {
            progress += breakDelta(client, p.oreType(), pos) * PART_SPEED;
        }
        if (feedbackTimer % 4 == 0) {
            client.player.swing(InteractionHand.MAIN_HAND);
            breakFeedback(client, p.oreType(), t.aim().x, t.aim().y, t.aim().z);
        }
        feedbackTimer++;
        if (progress >= 1.0f && !sent) {
            ClientPacketDistributor.sendToServer(new OreVeinNetworking.ChipRequest(
                    t.chunkPos(), p.x(), p.y(), p.z(), t.cell(), t.part()));
            breakMorceauFx(client, p, t.cell(), t.part());
            // Hides the chipped part from findTarget until the server update or PRED_TTL ticks
            // have passed.
            setPredicted(t.chunkPos(), p, t.cell(), t.part());
            sent = true;
            progress = 1.0f;
        }
    }

    /**
     * A single slot records the last chipped part by chunk key, piece position, cell and part,
     * stamped with the tick it happened.
     */
    private static long predChunk;
    private static double predX, predY, predZ;
    private static int predCell = -1;
    private static int predMorceau = -1;
    private static long predTick = Long.MIN_VALUE;
    private static final int PRED_TTL = 10;
    private static long tickCounter;

    private static void setPredicted(long chunkPos, OrePiece piece, int cell, int morceau) {
        predChunk = chunkPos;
        predX = piece.x(); predY = piece.y(); predZ = piece.z();
        predCell = cell; predMorceau = morceau;
        predTick = tickCounter;
    }

    /**
     * Pieces are matched by exact coordinate equality rather than by object identity.
     */
    private static boolean isPredictedRemoved(long chunkPos, OrePiece piece, int cell, int morceau) {
        return predMorceau == morceau && predCell == cell && predChunk == chunkPos
                && (tickCounter - predTick) < PRED_TTL
                && piece.x() == predX && piece.y() == predY && piece.z() == predZ;
    }

    /**
     * Rebuilds the same seed, hero cell and budget used by findTarget to find the chipped part's
     * centroid. Debris is thrown along the sum of the cell's open faces, so air above and to the
     * east gives (1, 1, 0).
     */
    private static void breakMorceauFx(Minecraft client, OrePiece piece, int cell, int morceau) {
        var type = OreTypes.byId(piece.oreType());
        if (type == null || type.sourceBlock() == null || client.level == null) return;
        int bodySeed = OreBodyElements.bodySeed(piece.rotX(), piece.rotY(), piece.rotZ());
        int hero = OreBodyElements.heroCellIndex(piece.cells());
        float[][] cc = OreClusterView.cellLocals(piece);
        if (cell < 0 || cell >= cc.length) return;

        int m = OreBodyElements.morceauCount(
                bodySeed, piece.cells().get(cell), cell == hero, piece.role());
        float[] cen = ProceduralOre.morceauCentroid(bodySeed, cell, cc[cell][0], cc[cell][1], cc[cell][2], m,
                morceau, piece.role(), type, OreField.frozenOutward(client.level, piece.cells().get(cell)));
        Vec3 origin = OreClusterView.toWorld(piece, cen[0], cen[1], cen[2]);

        BlockPos cellPos = piece.cells().get(cell);
        double dx = 0, dy = 0, dz = 0;
        for (Direction d : Direction.values()) {
            if (client.level.getBlockState(cellPos.relative(d)).isAir()) {
                dx += d.getStepX(); dy += d.getStepY(); dz += d.getStepZ();
            }
        }
        shatterFx(client, origin, dx, dy, dz, piece.role(), type);
    }

    private static void shatterFx(Minecraft client, Vec3 origin,
                                  double dx, double dy, double dz, int role,
                                  OreType type) {
        if (client.level == null) return;
        OreDebris.shatter(origin.x, origin.y, origin.z,
                dx, dy, dz, 5, role, type);
        BlockState ore = type.sourceBlock().defaultBlockState();
        var oreDust = new BlockParticleOption(ParticleTypes.BLOCK, ore);
        var stoneDust = new BlockParticleOption(ParticleTypes.BLOCK,
                Blocks.STONE.defaultBlockState());
        RandomSource rng = client.level.getRandom();
        // Eight particles: the first two are stone dust, the remaining six are ore dust, each with
        // a slight upward bias.
        for (int i = 0; i < 8; i++) {
            double vx = rng.nextGaussian() * 0.07;
            double vy = rng.nextGaussian() * 0.06 + 0.03;
            double vz = rng.nextGaussian() * 0.07;
            client.level.addParticle(i < 2 ? stoneDust : oreDust,
                    origin.x, origin.y, origin.z, vx, vy, vz);
        }
    }

    private static void chunkShatterFx(Minecraft client, OreChunkEntity chunk) {
        var type = OreTypes.byId(chunk.getOreType());
        if (type == null || type.sourceBlock() == null) return;
        float[] out = chunk.getOutward();
        // With no outward vector, debris is thrown straight up.
        double dx = out != null ? out[0] : 0.0, dy = out != null ? out[1] : 1.0, dz = out != null ? out[2] : 0.0;
        shatterFx(client, chunk.position(), dx, dy, dz, chunk.getRole(), type);
    }

    /**
     * Compares chunk, cell, part and piece position but ignores the aim point.
     */
    private static boolean sameTarget(Target a, Target b) {
        return a.chunkPos() == b.chunkPos()
                && a.cell() == b.cell() && a.part() == b.part()
                && a.piece().x() == b.piece().x()
                && a.piece().y() == b.piece().y()
                && a.piece().z() == b.piece().z();
    }

    public static void reset() {
        breakEntity = null;
        breakTarget = null;
        sent = false;
        progress = 0.0f;
        feedbackTimer = 0;
    }

    /**
     * Falls back to 0.1 per tick, or 10 ticks per break, when the ore type or its source block is
     * unknown.
     */
    private static float breakDelta(Minecraft client, Identifier oreType, BlockPos pos) {
        var type = OreTypes.byId(oreType);
        return type != null && type.sourceBlock() != null
                ? type.sourceBlock().defaultBlockState()
                .getDestroyProgress(client.player, client.level, pos)
                : 0.1f;
    }

    private static void breakFeedback(Minecraft client, Identifier oreType,
                                      double x, double y, double z) {
        var type = OreTypes.byId(oreType);
        if (type == null || type.sourceBlock() == null) return;
        BlockState state = type.sourceBlock().defaultBlockState();
        var cat = type.category();
        var hitSound = switch (cat) {
            case RAW -> SoundEvents.COPPER_HIT;
            case GEM -> SoundEvents.AMETHYST_BLOCK_HIT;
            default -> SoundEvents.STONE_HIT;
        };
        // Pitch rises with progress, from 0.9 at the start to 1.4 at full progress.
        client.player.playSound(hitSound, 0.18f, 0.9f + progress * 0.5f);
        for (int i = 0; i < 2; i++) {
            client.level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    x, y, z, 0.0, 0.0, 0.0);
        }
    }
}
