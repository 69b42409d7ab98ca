// Stand-in for the host (Minecraft 26.1): an entity with a position, a motion, plain ground contact, synced data and a save.
package net.minecraft.world.entity;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    protected final SynchedEntityData entityData;
    protected final RandomSource random = RandomSource.create();
    private final EntityType<?> type;
    private final int id = IDS.incrementAndGet();
    private Level level;
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround, removed, noGravity;
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public Level level() { return level; }

    /**
     * Only counts the tick; vanilla's Entity.tick runs baseTick instead.
     */
    public void tick() { tickCount++; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }

    public Vec3 position() { return new Vec3(x, y, z); }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public int getBlockX() { return Mth.floor(x); }

    public int getBlockZ() { return Mth.floor(z); }

    public ChunkPos chunkPosition() { return new ChunkPos(getBlockX() >> 4, getBlockZ() >> 4); }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public float getEyeHeight() { return type.height() * 0.85f; }

    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }

    /**
     * partialTick is ignored; vanilla interpolates the rotation from the previous tick.
     */
    public Vec3 getViewVector(float partialTick) {
        float f = xRot * (float) (Math.PI / 180.0), g = -yRot * (float) (Math.PI / 180.0);
        float h = (float) Math.cos(g), i = (float) Math.sin(g), j = (float) Math.cos(f), k = (float) Math.sin(f);
        return new Vec3(i * j, -k, h * j);
    }

    public AABB getBoundingBox() {
        double hw = type.width() / 2;
        return new AABB(x - hw, y, z - hw, x + hw, y + type.height(), z + hw);
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }

    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }

    public boolean isNoGravity() { return noGravity; }

    public boolean onGround() { return onGround; }

    public boolean isRemoved() { return removed; }

    /**
     * Drops the entity from the level's list directly and records no removal reason, unlike
     * vanilla.
     */
    public void discard() {
        removed = true;
        level.removeEntity(this);
    }

    public boolean isPickable() { return false; }

    public boolean canBeCollidedWith(Entity other) { return false; }

    public boolean isSpectator() { return false; }

    /** Moves by the motion; stops on (and stands on) blocks that have a collision shape. */
    public void move(MoverType type, Vec3 d) {
        // Tests single points at the feet, x before z, without vanilla's box collision, step-up or
        // ceiling stop; type is ignored.
        double nx = x + d.x, ny = y + d.y, nz = z + d.z;
        if (solid(nx, y, z)) nx = x;
        if (solid(nx, y, nz)) nz = z;
        onGround = false;
        if (d.y < 0) {
            for (int by = Mth.floor(y) - 1; by >= Mth.floor(ny); by--) {
                if (solid(nx, by, nz)) { ny = by + 1; onGround = true; break; }
            }
        }
        setPos(nx, ny, nz);
    }

    private boolean solid(double px, double py, double pz) {
        BlockPos p = BlockPos.containing(px, py, pz);
        return !level.getBlockState(p).getCollisionShape(level, p).isEmpty();
    }

    /** The shapes an entity meets inside a box: here the blocks' (mixin target). */
    public static List<VoxelShape> collectColliders(Entity source, Level level, List<VoxelShape> entityColliders, AABB box) {
        // Adds block shapes only; vanilla also adds the world border's shape near the border.
        List<VoxelShape> out = new ArrayList<>(entityColliders);
        for (int bx = Mth.floor(box.minX); bx <= Mth.floor(box.maxX); bx++)
            for (int by = Mth.floor(box.minY); by <= Mth.floor(box.maxY); by++)
                for (int bz = Mth.floor(box.minZ); bz <= Mth.floor(box.maxZ); bz++) {
                    BlockPos p = new BlockPos(bx, by, bz);
                    VoxelShape s = level.getBlockState(p).getCollisionShape(level, p);
                    if (!s.isEmpty()) out.add(s.move(bx, by, bz));
                }
        return out;
    }

    public void saveWithoutId(ValueOutput out) {
        // Only X, Y and Z are written; vanilla writes a Pos list with motion, rotation, UUID and
        // more.
        out.putDouble("X", x);
        out.putDouble("Y", y);
        out.putDouble("Z", z);
        addAdditionalSaveData(out);
    }

    public void load(ValueInput in) {
        setPos(in.getDoubleOr("X", 0), in.getDoubleOr("Y", 0), in.getDoubleOr("Z", 0));
        readAdditionalSaveData(in);
    }

    /** Host side: a save of this entity as JSON. */
    public JsonObject saveToJson() {
        JsonObject json = new JsonObject();
        saveWithoutId(new ValueOutput(json));
        return json;
    }
}
