/*
 * Defines a falling ore chunk entity whose per-chunk values (cell seed, morceau count and index,
 * role, outward vector and ore type) live in synched entity data. These values are written once by
 * spawn or readAdditionalSaveData and read back through the getters. Each tick applies gravity and
 * then either air or rolling friction, and an impact effect plays on the first grounded tick after
 * a fall faster than IMPACT_SPEED. Harvest runs on the server only: it asks OreChip to validate
 * the player, plays a chip effect scaled by the morceau's place in its sequence, launches one
 * shard through OreShardEntity.spawnBurst unless the player is in creative mode, and discards the
 * chunk. Damage is always refused, so hits never remove a chunk.
 */
package net.jaltator.ore.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.jaltator.ore.registry.ModEntities;
import net.jaltator.ore.type.OreCategory;
import net.jaltator.ore.type.OreType;
import net.jaltator.ore.type.OreTypes;
import net.jaltator.ore.vein.OreChip;

/**
 * A chunk of ore knocked loose by mining: a physics body that falls, lands on
 * the ground, and waits to be harvested by the player. Harvesting spawns a
 * shard (outside creative mode) and removes the chunk.
 *
 * All per-morceau metadata is synced to the client so the renderer can
 * rebuild the chunk's geometry.
 */
public class OreChunkEntity extends Entity {
	/**
	 * Each accessor below is defaulted in defineSynchedData, written in spawn or
	 * readAdditionalSaveData, and read through the getters.
	 */
	private static final EntityDataAccessor<Integer> CELL_SEED =
			SynchedEntityData.defineId(OreChunkEntity.class, EntityDataSerializers.INT);
	/**
	 * Number of morceaux in the sequence; harvest divides by this count minus one, and loading
	 * clamps it to at least 1.
	 */
	private static final EntityDataAccessor<Integer> MORCEAU_COUNT =
			SynchedEntityData.defineId(OreChunkEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> MORCEAU_INDEX =
			SynchedEntityData.defineId(OreChunkEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> ROLE =
			SynchedEntityData.defineId(OreChunkEntity.class, EntityDataSerializers.INT);
	/**
	 * The outward direction is stored as three floats; an all-zero triple means no direction,
	 * which getOutward reports as null.
	 */
	private static final EntityDataAccessor<Float> OUT_X =
			SynchedEntityData.defineId(OreChunkEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> OUT_Y =
			SynchedEntityData.defineId(OreChunkEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> OUT_Z =
			SynchedEntityData.defineId(OreChunkEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<String> ORE_TYPE =
			SynchedEntityData.defineId(OreChunkEntity.class, EntityDataSerializers.STRING);

	private static final Identifier DEFAULT_ORE = Identifier.withDefaultNamespace("coal");

	/**
	 * Added downward each tick before friction, so a chunk dropped from rest falls at -0.09, then
	 * -0.176, then -0.259, and only its third falling tick or a later one exceeds IMPACT_SPEED.
	 */
	private static final double GRAVITY = 0.09;
	private static final double AIR_FRICTION = 0.96;
	private static final double IMPACT_SPEED = -0.2;

	/**
	 * True while resting on the ground, so the impact fires once per touchdown and rearms once the
	 * chunk is airborne again; it isn't saved and starts false after loading.
	 */
	private boolean landed;

	public OreChunkEntity(EntityType<? extends OreChunkEntity> type, Level world) {
		super(type, world);
	}

	/** Spawn a chunk at (x,y,z) with a small random sideways velocity. */
	public static void spawn(Level world, double x, double y, double z,
			int cellSeed, int morceauCount, int morceauIndex, int role,
			float[] outward, Identifier oreType, RandomSource random) {
		OreChunkEntity chunk = new OreChunkEntity(ModEntities.ORE_CHUNK.get(), world);
		chunk.snapTo(x, y, z, 0.0f, 0.0f);
		// All synched values are set before addFreshEntity, so they are in place when the chunk
		// enters the world.
		chunk.entityData.set(CELL_SEED, cellSeed);
		chunk.entityData.set(MORCEAU_COUNT, morceauCount);
		chunk.entityData.set(MORCEAU_INDEX, morceauIndex);
		chunk.entityData.set(ROLE, role);
		// A null outward array is stored as zeros, which getOutward turns back into null.
		chunk.entityData.set(OUT_X, outward != null ? outward[0] : 0f);
		chunk.entityData.set(OUT_Y, outward != null ? outward[1] : 0f);
		chunk.entityData.set(OUT_Z, outward != null ? outward[2] : 0f);
		chunk.setOreType(oreType);
		// Small random sideways jitter.
		chunk.setDeltaMovement(
				(random.nextDouble() - 0.5) * 0.04,
				0.0,
				(random.nextDouble() - 0.5) * 0.04);
		world.addFreshEntity(chunk);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(CELL_SEED, 0);
		builder.define(MORCEAU_COUNT, 1);
		builder.define(MORCEAU_INDEX, 0);
		builder.define(ROLE, 0);
		builder.define(OUT_X, 0f);
		builder.define(OUT_Y, 0f);
		builder.define(OUT_Z, 0f);
		builder.define(ORE_TYPE, DEFAULT_ORE.toString());
	}

	/**
	 * Stores the identifier as a string; getOreType parses it again on each call.
	 */
	public void setOreType(Identifier id) {
		this.entityData.set(ORE_TYPE, id.toString());
	}

	public Identifier getOreType() {
		return Identifier.parse(this.entityData.get(ORE_TYPE));
	}

	public int getCellSeed() {
		return this.entityData.get(CELL_SEED);
	}

	public int getMorceauCount() {
		return this.entityData.get(MORCEAU_COUNT);
	}

	public int getMorceauIndex() {
		return this.entityData.get(MORCEAU_INDEX);
	}

	public int getRole() {
		return this.entityData.get(ROLE);
	}

	public float[] getOutward() {
		float x = this.entityData.get(OUT_X);
		float y = this.entityData.get(OUT_Y);
		float z = this.entityData.get(OUT_Z);
		// Returns a new array, or null when all three components are zero, as for a chunk spawned
		// without an outward vector.
		return x == 0f && y == 0f && z == 0f ? null : new float[]{x, y, z};
	}

	@Override
	public boolean isPickable() {
		// The chunk can be targeted until it is removed.
		return !this.isRemoved();
	}

	@Override
	public boolean canBeCollidedWith(Entity other) {
		// Chunks don't collide with each other.
		if (other instanceof OreChunkEntity) return false;
		return !this.isRemoved();
	}

	@Override
	public void tick() {
		super.tick();
		Vec3 m = this.getDeltaMovement();
		if (!this.isNoGravity()) m = m.add(0, -GRAVITY, 0);
		// Captured before landing clears the vertical speed, so the impact test sees how fast the
		// chunk was falling this tick.
		double fallSpeed = m.y;

		this.move(MoverType.SELF, m);

		if (this.onGround()) {
			// A resting chunk gets fallSpeed -0.09 each tick, which never passes the -0.2
			// threshold, so only a real fall triggers the effect.
			if (!this.landed && fallSpeed < IMPACT_SPEED) {
				this.onImpact();
			}
			// Once grounded, horizontal speed keeps 60% per tick, so 0.02 becomes 0.012 and then
			// 0.0072, and vertical speed is cleared.
			this.landed = true;
			// Sit in place with a touch of rolling friction.
			m = new Vec3(m.x * 0.6, 0, m.z * 0.6);
		} else {
			this.landed = false;
			m = m.multiply(AIR_FRICTION, AIR_FRICTION, AIR_FRICTION);
		}
		this.setDeltaMovement(m);
	}

	/** Impact sound and a puff of ground particles on a hard landing. */
	private void onImpact() {
		Level world = this.level();
		// If OreTypes.byId returns null for the stored id, the impact uses OreCategory.OTHER.
		OreType type = OreTypes.byId(this.getOreType());
		OreCategory cat = type != null ? type.category() : OreCategory.OTHER;
		// Because tick runs on both sides, this call is made on the client and on the server; the
		// particles below are sent only by the server.
		OreChip.playImpact(world, this.getX(), this.getY(), this.getZ(), cat, this.random);
		if (world instanceof ServerLevel server) {
			BlockPos below = this.blockPosition().below();
			BlockState ground = world.getBlockState(below);
			// Air below offers no block to show, so the puff is skipped; otherwise 8 block
			// particles spread 0.15 sideways.
			if (!ground.isAir()) {
				server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
						this.getX(), this.getY(), this.getZ(),
						8, 0.15, 0.02, 0.15, 0.02);
			}
		}
	}

	/**
	 * Server-side harvest by a player: plays the chip effect, spawns a shard
	 * flying along this morceau's outward direction (not in creative mode)
	 * and removes the chunk.
	 */
	public void harvest(ServerPlayer player) {
		// Returns on the client and for a chunk already removed, so a second call after discard
		// does nothing.
		if (this.isRemoved() || !(this.level() instanceof ServerLevel world)) return;
		Identifier oreType = this.getOreType();
		// A failed validation returns before any effect, leaving the chunk in place.
		if (!OreChip.validate(player, world, oreType, this.getX(), this.getY(), this.getZ())) return;

		int mc = this.getMorceauCount();
		// Places this morceau between 0 and 1 in its sequence: with 4 morceaux, index 2 gives 2/3,
		// and a single morceau gives 1.
		float frac = mc > 1 ? (float) this.getMorceauIndex() / (mc - 1) : 1.0f;
		OreChip.chipFx(world, oreType, this.getX(), this.getY(), this.getZ(), frac);

		if (!player.isCreative()) {
			// A missing outward direction becomes a zero vector, which spawnBurst turns into a
			// straight-up launch.
			float[] out = this.getOutward();
			double vx = out != null ? out[0] : 0.0;
			double vy = out != null ? out[1] : 0.0;
			double vz = out != null ? out[2] : 0.0;
			// Exactly one shard is launched, carrying this chunk's ore type and role.
			OreShardEntity.spawnBurst(world, this.getX(), this.getY(), this.getZ(),
					vx, vy, vz, oreType, this.getRole(), 1, this.random);
		}
		this.discard();
	}

	@Override
	public final boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Chunks take no damage; they are removed through harvest().
		return false;
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		this.entityData.set(CELL_SEED, input.getIntOr("CellSeed", 0));
		// A stored count of 0 or less loads as 1.
		this.entityData.set(MORCEAU_COUNT, Math.max(1, input.getIntOr("MCount", 1)));
		this.entityData.set(MORCEAU_INDEX, input.getIntOr("MIndex", 0));
		this.entityData.set(ROLE, input.getIntOr("Role", 0));
		this.entityData.set(OUT_X, input.getFloatOr("OutX", 0f));
		this.entityData.set(OUT_Y, input.getFloatOr("OutY", 0f));
		this.entityData.set(OUT_Z, input.getFloatOr("OutZ", 0f));
		// When the key is absent, the ore type keeps its current value, the coal default for a new
		// entity.
		input.getString("Ore").ifPresent(s -> this.setOreType(Identifier.parse(s)));
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		output.putInt("CellSeed", this.getCellSeed());
		output.putInt("MCount", this.getMorceauCount());
		output.putInt("MIndex", this.getMorceauIndex());
		output.putInt("Role", this.getRole());
		// The raw components are written rather than getOutward, so a zero vector saves and
		// reloads as zeros.
		output.putFloat("OutX", this.entityData.get(OUT_X));
		output.putFloat("OutY", this.entityData.get(OUT_Y));
		output.putFloat("OutZ", this.entityData.get(OUT_Z));
		output.putString("Ore", this.getOreType().toString());
	}
}
