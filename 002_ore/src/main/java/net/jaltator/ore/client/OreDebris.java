/*
 * Client-only debris. shatter spawns shards around an origin and flings them along a direction
 * with random scatter. tick, hooked to the client tick by register, applies gravity, drag and
 * block collisions axis by axis. render interpolates each shard between its previous and current
 * tick and draws it as procedural ore geometry scaled by fade. All three share the static SHARDS
 * list, which is capped at MAX_SHARDS by dropping the oldest entries.
 */
package net.jaltator.ore.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.jaltator.ore.client.procedural.ProceduralOre;
import net.jaltator.ore.type.OreType;

import org.joml.Quaternionf;

public final class OreDebris {
    private OreDebris() {}

    /**
     * Lifetime in ticks; during the last FADE ticks of it the shard shrinks to nothing.
     */
    private static final int TTL = 60;
    /**
     * Ticks a grounded shard stays full size before it starts to fade.
     */
    private static final int GROUND_HOLD = 18;
    private static final int FADE = 10;
    /**
     * Each tick, gravity is subtracted from vy, then all three velocity components are multiplied
     * by AIR_DRAG.
     */
    private static final double GRAVITY = 0.042;
    private static final double AIR_DRAG = 0.99;
    /**
     * Fraction of speed kept, with the sign flipped, when a shard bounces off a block.
     */
    private static final double RESTITUTION = 0.42;
    private static final double GROUND_FRICTION = 0.6;
    /**
     * Downward speed below which a landing shard stops bouncing and is marked grounded.
     */
    private static final double SETTLE = 0.04;
    /**
     * Collision probes test the shard centre pushed RADIUS along its motion, so a shard stops just
     * short of a block face.
     */
    private static final double RADIUS = 0.09;
    private static final int MAX_SHARDS = 320;

    /**
     * The p fields and prevSpin hold last tick's values for interpolation, and the ax fields are a
     * unit spin axis. shapeSeed, size, role and type feed the shard mesh.
     */
    private static final class Shard {
        double x, y, z;
        double vx, vy, vz;
        double px, py, pz;
        float axx, axy, axz;
        float spin, prevSpin;
        float angVel;
        int age;
        int restAge;
        boolean grounded;
        final long shapeSeed;
        final float size;
        final int role;
        final OreType type;

        Shard(long shapeSeed, float size, int role, OreType type) {
            this.shapeSeed = shapeSeed;
            this.size = size;
            this.role = role;
            this.type = type;
        }
    }

    private static final List<Shard> SHARDS = new ArrayList<>();
    private static final Random RNG = new Random();

    /** S'abonne au tick client pour faire avancer les fragments. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(
            (ClientTickEvent.Post event) -> tick());
    }

    public static void shatter(double ox, double oy, double oz,
                               double dx, double dy, double dz,
                               int count, int role, OreType type) {
        double dlen = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A near-zero direction falls back to straight up, so the normalisation never divides by
        // zero.
        if (dlen < 1e-3) { dx = 0; dy = 1; dz = 0; dlen = 1; }
        dx /= dlen; dy /= dlen; dz /= dlen;
        for (int i = 0; i < count; i++) {
            Shard s = new Shard(RNG.nextLong(), 0.55f + RNG.nextFloat() * 0.60f, role, type);
            s.x = s.px = ox + (RNG.nextDouble() - 0.5) * 0.12;
            s.y = s.py = oy + (RNG.nextDouble() - 0.5) * 0.12;
            s.z = s.pz = oz + (RNG.nextDouble() - 0.5) * 0.12;

            // Each shard's heading is the unit direction plus Gaussian noise with sigma 0.6, then
            // renormalised. For example, (0,1,0) plus (0.3,-0.2,0.1) gives (0.3,0.8,0.1)/0.86.
            double rx = RNG.nextGaussian() * 0.6, ry = RNG.nextGaussian() * 0.6, rz = RNG.nextGaussian() * 0.6;
            double mx = dx + rx, my = dy + ry, mz = dz + rz;
            double mlen = Math.sqrt(mx * mx + my * my + mz * mz);
            if (mlen < 1e-3) { mx = dx; my = dy; mz = dz; mlen = 1; }
            double speed = 0.14 + RNG.nextDouble() * 0.16;
            s.vx = (mx / mlen) * speed;
            // An extra upward kick of 0.06 to 0.11 is added to a speed of 0.14 to 0.30, which
            // makes shards arc.
            s.vy = (my / mlen) * speed + 0.06 + RNG.nextDouble() * 0.05;
            s.vz = (mz / mlen) * speed;

            double ax = RNG.nextGaussian(), ay = RNG.nextGaussian(), az = RNG.nextGaussian();
            double alen = Math.sqrt(ax * ax + ay * ay + az * az);
            if (alen < 1e-3) { ax = 0; ay = 1; az = 0; alen = 1; }
            s.axx = (float) (ax / alen);
            s.axy = (float) (ay / alen);
            s.axz = (float) (az / alen);
            s.angVel = 0.25f + RNG.nextFloat() * 0.45f;
            s.spin = s.prevSpin = RNG.nextFloat() * (float) (Math.PI * 2.0);

            SHARDS.add(s);
        }
        while (SHARDS.size() > MAX_SHARDS) SHARDS.remove(0);
    }

    private static void tick() {
        ClientLevel world = Minecraft.getInstance().level;
        // With no level loaded, all shards are dropped.
        if (world == null) { SHARDS.clear(); return; }
        Iterator<Shard> it = SHARDS.iterator();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        while (it.hasNext()) {
            Shard s = it.next();
            if (++s.age > TTL) { it.remove(); continue; }
            // Snapshot taken before moving, so render can lerp between the last tick and this one.
            s.px = s.x; s.py = s.y; s.pz = s.z;
            s.prevSpin = s.spin;

            // Grounded shards no longer move. They are removed after GROUND_HOLD + FADE rest
            // ticks, here 18 + 10 = 28.
            if (s.grounded) {
                s.restAge++;
                if (s.restAge - GROUND_HOLD >= FADE) it.remove();
                continue;
            }

            s.vy -= GRAVITY;
            s.vx *= AIR_DRAG; s.vy *= AIR_DRAG; s.vz *= AIR_DRAG;

            // Axes are resolved one after another, x then z then y, each probe using the
            // coordinates already updated. A shard hitting a wall therefore keeps moving along the
            // free axes.
            if (s.vx != 0) {
                double nx = s.x + s.vx;
                if (solid(world, p, nx + Math.copySign(RADIUS, s.vx), s.y, s.z)) s.vx = -s.vx * RESTITUTION;
                else s.x = nx;
            }
            if (s.vz != 0) {
                double nz = s.z + s.vz;
                if (solid(world, p, s.x, s.y, nz + Math.copySign(RADIUS, s.vz))) s.vz = -s.vz * RESTITUTION;
                else s.z = nz;
            }
            double ny = s.y + s.vy;
            // Only a downward hit counts as landing, and friction 0.6 slows the horizontal motion.
            // A vy of -0.03 is under SETTLE 0.04, so the shard settles; a vy of -0.1 bounces back
            // up at 0.042.
            if (s.vy < 0 && solid(world, p, s.x, ny - RADIUS, s.z)) {
                s.vx *= GROUND_FRICTION; s.vz *= GROUND_FRICTION;
                if (-s.vy < SETTLE) { s.vy = 0; s.grounded = true; }
                else s.vy = -s.vy * RESTITUTION;
            } else if (s.vy > 0 && solid(world, p, s.x, ny + RADIUS, s.z)) {
                s.vy = -s.vy * RESTITUTION;
            } else {
                s.y = ny;
            }

            s.spin += s.angVel;
            // The spin rate decays by the same drag factor as the velocity.
            s.angVel *= (float) AIR_DRAG;
        }
    }

    /**
     * A point counts as solid when the block containing it has any non-empty collision shape.
     */
    private static boolean solid(ClientLevel world, BlockPos.MutableBlockPos p, double x, double y, double z) {
        p.set(x, y, z);
        return !world.getBlockState(p).getCollisionShape(world, p).isEmpty();
    }


    public static void render(PoseStack poseStack, SubmitNodeCollector collector, Vec3 cam, ClientLevel world, float tickDelta) {
        if (SHARDS.isEmpty()) return;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (Shard s : SHARDS) {
            // Fully faded shards are skipped rather than drawn at scale 0.
            float shrink = fade(s);
            if (shrink <= 0f) continue;
            double ix = Mth.lerp(tickDelta, s.px, s.x);
            double iy = Mth.lerp(tickDelta, s.py, s.y);
            double iz = Mth.lerp(tickDelta, s.pz, s.z);
            float iSpin = Mth.lerp(tickDelta, s.prevSpin, s.spin);

            p.set(ix, iy, iz);
            // Light is sampled at the interpolated position, not the tick position.
            int light = LevelRenderer.getLightCoords(world, p);

            poseStack.pushPose();
            // Translation is relative to the camera position passed in.
            poseStack.translate(ix - cam.x, iy - cam.y, iz - cam.z);
            poseStack.mulPose(new Quaternionf().rotateAxis(iSpin, s.axx, s.axy, s.axz));
            poseStack.scale(shrink, shrink, shrink);
            // Geometry comes from ProceduralOre.emitShard, fed with the shard's stored type, seed,
            // size and role.
            collector.submitCustomGeometry(poseStack, ProceduralOre.SOLID_LAYER,
                (pose, vc) -> ProceduralOre.emitShard(pose, vc,
                    s.type, light, s.shapeSeed, s.size, s.role));
            poseStack.popPose();
        }
    }

    /**
     * Airborne example: age 55 gives (60-55)/10 = 0.5. Grounded example: restAge 23 gives 1 - 5/10
     * = 0.5. A grounded shard keeps the smaller of both, so one that landed while shrinking goes on
     * shrinking.
     */
    private static float fade(Shard s) {
        // The airborne factor stays at full scale until age 50, then falls linearly to 0 at age
        // 60.
        float aged = s.age <= TTL - FADE ? 1f : Math.max(0f, (TTL - s.age) / (float) FADE);
        if (s.grounded) {
            int t = s.restAge - GROUND_HOLD;
            return Math.min(aged, t <= 0 ? 1f : Math.max(0f, 1f - t / (float) FADE));
        }
        return aged;
    }
}
