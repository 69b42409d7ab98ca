/*
 * Defines a flying ore shard entity that carries its ore type, shape seed, size and role in
 * synched data and turns into a drop item for a nearby player. spawnBurst normalizes a direction,
 * derives a randomized velocity and size for each shard, and calls spawn, which writes the synched
 * values and adds the entity. Each tick moves the shard under gravity with air or ground friction
 * on both sides. The server then ages it, discards it after DESPAWN ticks, and after PICKUP_DELAY
 * ticks hands its drop item to the nearest non-spectator player within PICKUP_RADIUS. The age is
 * saved, so both timers carry on across reloads.
 */
package net.jaltator.ore.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.jaltator.ore.registry.ModEntities;
import net.jaltator.ore.type.OreType;
import net.jaltator.ore.type.OreTypes;

/**
 * A shard of ore flying as physics, spat out when the player harvests an ore
 * chunk. After a short delay a nearby player picks it up and receives the
 * ore type's drop item. A shard that is never picked up despawns.
 */
public class OreShardEntity extends Entity {
	private static final EntityDataAccessor<String> ORE_TYPE =
			SynchedEntityData.defineId(OreShardEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Integer> SHAPE_SEED =
			SynchedEntityData.defineId(OreShardEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> SIZE =
			SynchedEntityData.defineId(OreShardEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Integer> ROLE =
			SynchedEntityData.defineId(OreShardEntity.class, EntityDataSerializers.INT);

	private static final Identifier DEFAULT_ORE = Identifier.withDefaultNamespace("coal");

	private static final double GRAVITY = 0.045;
	private static final double AIR_FRICTION = 0.98;
	private static final double GROUND_FRICTION = 0.55;
	/**
	 * Measured in ticks; because the age is incremented before the check itemAge > PICKUP_DELAY, a
	 * shard can be collected from its ninth server tick on.
	 */
	private static final int PICKUP_DELAY = 8;
	private static final int DESPAWN = 6000;         // 5 min
	/**
	 * Radius in blocks passed to getNearestPlayer.
	 */
	private static final double PICKUP_RADIUS = 1.3;

	/**
	 * Server-side tick counter, incremented once per tick and saved under "Age"; it drives both
	 * the despawn and the pickup delay.
	 */
	private int itemAge;

	public OreShardEntity(EntityType<? extends OreShardEntity> type, Level world) {
		super(type, world);
	}

	/** Spawn a shard body with explicit velocity. */
	public static void spawn(Level world, double x, double y, double z,
			double vx, double vy, double vz,
			Identifier oreType, int shapeSeed, float size, int role) {
		OreShardEntity e = new OreShardEntity(ModEntities.ORE_SHARD.get(), world);
		e.snapTo(x, y, z, 0.0f, 0.0f);
		e.entityData.set(ORE_TYPE, oreType.toString());
		e.entityData.set(SHAPE_SEED, shapeSeed);
		e.entityData.set(SIZE, size);
		e.entityData.set(ROLE, role);
		e.setDeltaMovement(vx, vy, vz);
		world.addFreshEntity(e);
	}

	/**
	 * Burst of shards flying away from a source point along a direction, with
	 * a random spread.
	 */
	public static void spawnBurst(Level world, double x, double y, double z,
			double ox, double oy, double oz,
			Identifier oreType, int role, int count, RandomSource random) {
		// The direction is normalized so that speed alone sets its magnitude; for example, (3, 0,
		// 4) has length 5 and becomes (0.6, 0, 0.8).
		double len = Math.sqrt(ox * ox + oy * oy + oz * oz);
		// Vectors shorter than 0.001, including the zero vector a chunk passes when it has no
		// outward direction, would divide by nearly zero.
		if (len > 1.0E-3) {
			ox /= len; oy /= len; oz /= len;
		} else {
			ox = 0; oy = 1; oz = 0; // launch straight up when no direction given
		}
		for (int i = 0; i < count; i++) {
			// Speed lies in [0.03, 0.06), and the sideways spread adds up to ±0.015 on x and z.
			double speed = 0.03 + random.nextDouble() * 0.03;
			double vx = ox * speed + (random.nextDouble() - 0.5) * 0.03;
			// Vertical speed along the direction is halved and gets an extra 0.02 to 0.04 of lift,
			// so even a flat direction tosses the shard upward.
			double vy = oy * speed * 0.5 + 0.02 + random.nextDouble() * 0.02;
			double vz = oz * speed + (random.nextDouble() - 0.5) * 0.03;
			// Each shard gets a random shape seed and a size from 0.6 up to, but not including,
			// 1.2.
			spawn(world, x, y, z, vx, vy, vz, oreType, random.nextInt(), 0.6f + random.nextFloat() * 0.6f, role);
		}
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(ORE_TYPE, DEFAULT_ORE.toString());
		builder.define(SHAPE_SEED, 0);
		builder.define(SIZE, 1.0f);
		builder.define(ROLE, 0);
	}

	public Identifier getOreType() {
		return Identifier.parse(this.entityData.get(ORE_TYPE));
	}

	public int getShapeSeed() {
		return this.entityData.get(SHAPE_SEED);
	}

	public float getSize() {
		return this.entityData.get(SIZE);
	}

	public int getRole() {
		return this.entityData.get(ROLE);
	}

	@Override
	public boolean isPickable() {
		return false; // shards are collected by proximity
	}

	@Override
	public void tick() {
		super.tick();
		Vec3 m = this.getDeltaMovement();
		if (!this.isNoGravity()) {
			m = m.add(0, -GRAVITY, 0);
		}
		this.move(MoverType.SELF, m);

		if (this.onGround()) {
			// On the ground, vertical speed is cleared and horizontal speed keeps 55% per tick.
			m = new Vec3(m.x * GROUND_FRICTION, 0, m.z * GROUND_FRICTION);
		} else {
			m = m.multiply(AIR_FRICTION, AIR_FRICTION, AIR_FRICTION);
		}
		this.setDeltaMovement(m);

		// Movement above runs on client and server alike; only the age, despawn and pickup logic
		// below is limited to the server.
		if (this.level().isClientSide()) return;
		// Because of the pre-increment, the shard is discarded on the tick its age reaches 6001,
		// and the return keeps it from also being picked up on that tick.
		if (++this.itemAge > DESPAWN) {
			this.discard();
			return;
		}
		if (this.itemAge > PICKUP_DELAY) {
			// Shards go into the inventory on proximity, like dropped items.
			Player player = this.level().getNearestPlayer(this, PICKUP_RADIUS);
			if (player != null && !player.isSpectator()) {
				OreType type = OreTypes.byId(this.getOreType());
				// When OreTypes.byId returns null for the stored id, the player receives stone
				// instead.
				Item item = type != null ? type.dropItem() : Items.STONE;
				player.getInventory().placeItemBackInInventory(new ItemStack(item));
				// With a null player the sound plays for everyone nearby, at volume 0.2 and a
				// pitch from 0.9 to 1.1.
				this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
						SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS,
						0.2f, 0.9f + this.random.nextFloat() * 0.2f);
				// Reports the collection of this entity, with a count of 1, to the player before
				// the shard is discarded.
				player.take(this, 1);
				this.discard();
			}
		}
	}

	@Override
	public final boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Shards take no damage.
		return false;
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		// The string is stored as read, without parsing; a missing key keeps the coal default.
		input.getString("Ore").ifPresent(s -> this.entityData.set(ORE_TYPE, s));
		this.entityData.set(SHAPE_SEED, input.getIntOr("Shape", 0));
		this.entityData.set(SIZE, input.getFloatOr("Size", 1.0f));
		this.entityData.set(ROLE, input.getIntOr("Role", 0));
		// Restoring the age keeps the despawn timer from restarting on reload.
		this.itemAge = input.getIntOr("Age", 0);
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		output.putString("Ore", this.getOreType().toString());
		output.putInt("Shape", this.getShapeSeed());
		output.putFloat("Size", this.getSize());
		output.putInt("Role", this.getRole());
		output.putInt("Age", this.itemAge);
	}
}
