/*
 * Flying ore shard entity whose ore type, shape seed, size, role and silk-touch flag live in
 * synced entity data, so the values set on the server are also readable on clients. spawn fills
 * those fields and adds one shard to the world; spawnBurst picks a direction and calls spawn once
 * per shard with randomized velocity, seed and size. Each tick applies gravity and friction on
 * both sides. After that the server alone ages the shard, discards it after DESPAWN ticks, and
 * past PICKUP_DELAY gives a nearby player one item resolved from the ore type. Save data mirrors
 * the synced fields plus the age.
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
import net.jaltator.ore.vein.OrePiece;

/**
 * A small flying ore fragment. It carries an ore type so it drops like that kind of ore,
 * plus a shape seed, size and role for its appearance. Nearby players pick it up after a
 * short delay; it despawns after a fixed age.
 */
public class OreShardEntity extends Entity {

	/**
	 * Stored as a string and parsed back into an Identifier by getOreType on each read.
	 */
	private static final EntityDataAccessor<String> ORE_TYPE =
			SynchedEntityData.defineId(OreShardEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Integer> SHAPE_SEED =
			SynchedEntityData.defineId(OreShardEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> SIZE =
			SynchedEntityData.defineId(OreShardEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Integer> ROLE =
			SynchedEntityData.defineId(OreShardEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> SILK_TOUCH =
			SynchedEntityData.defineId(OreShardEntity.class, EntityDataSerializers.BOOLEAN);

	/**
	 * Ore type a shard reports before spawn or loaded data sets a real one.
	 */
	private static final Identifier DEFAULT_ORE = Identifier.withDefaultNamespace("coal");

	/**
	 * Subtracted from vertical velocity once per tick before moving, unless no-gravity is set.
	 */
	private static final double GRAVITY = 0.045;
	private static final double AIR_FRICTION = 0.98;
	/**
	 * On ground, horizontal speed is multiplied by 0.55 and vertical speed is zeroed. In the air,
	 * all three axes are multiplied by 0.98.
	 */
	private static final double GROUND_FRICTION = 0.55;

	private static final int PICKUP_DELAY = 8;
	/**
	 * 20 * 300 = 6000 ticks, which is five minutes at the game's 20 ticks per second.
	 */
	private static final int DESPAWN = 20 * 300;

	private static final double PICKUP_RADIUS = 1.3;

	/**
	 * Server-only tick counter, saved as "Age" so the despawn and pickup timers survive reloads.
	 */
	private int itemAge;

	public OreShardEntity(EntityType<? extends OreShardEntity> type, Level world) {
		super(type, world);
	}

	/** Server-side spawn of one shard with the given ore, shape seed, size, and role. */
	public static void spawn(Level world, double x, double y, double z,
							 double vx, double vy, double vz,
							 Identifier oreType, int shapeSeed, float size, int role, boolean silkTouch) {
		OreShardEntity e = new OreShardEntity(ModEntities.ORE_SHARD.get(), world);
		e.snapTo(x, y, z, 0f, 0f);
		e.entityData.set(ORE_TYPE, oreType.toString());
		e.entityData.set(SHAPE_SEED, shapeSeed);
		e.entityData.set(SIZE, size);
		e.entityData.set(ROLE, role);
		e.entityData.set(SILK_TOUCH, silkTouch);
		e.setDeltaMovement(vx, vy, vz);
		world.addFreshEntity(e);
	}

	/** Server-side burst of outward-flung shards from a break point along (ox, oy, oz). */
	public static void spawnBurst(Level world, double x, double y, double z,
								  double ox, double oy, double oz,
								  Identifier oreType, int role, int count, boolean silkTouch, RandomSource random) {
		// Normalizes the direction. A vector shorter than 0.001 falls back to straight up (0, 1,
		// 0).
		double len = Math.sqrt(ox * ox + oy * oy + oz * oz);
		if (len > 0.001) {
			ox /= len; oy /= len; oz /= len;
		} else {
			ox = 0; oy = 1; oz = 0;
		}
		for (int i = 0; i < count; i++) {
			// Speed lies in [0.03, 0.06). For direction (1, 0, 0) and speed 0.045: vx is 0.045 ±
			// 0.015, vy is 0.02 to 0.04 from the upward bias alone, and vz is ± 0.015.
			double speed = 0.03 + random.nextDouble() * 0.03;
			double vx = ox * speed + (random.nextDouble() - 0.5) * 0.03;
			double vy = oy * speed * 0.5 + 0.02 + random.nextDouble() * 0.02;
			double vz = oz * speed + (random.nextDouble() - 0.5) * 0.03;
			// Each shard gets a fresh random shape seed and a size between 0.6 and 1.2.
			spawn(world, x, y, z, vx, vy, vz, oreType, random.nextInt(), 0.6f + random.nextFloat() * 0.6f, role, silkTouch);
		}
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// Same defaults as the fallbacks in readAdditionalSaveData.
		builder.define(ORE_TYPE, DEFAULT_ORE.toString());
		builder.define(SHAPE_SEED, 0);
		builder.define(SIZE, 1.0f);
		builder.define(ROLE, OrePiece.ROLE_COEUR);
		builder.define(SILK_TOUCH, false);
	}

	public Identifier getOreType() {
		return Identifier.parse(entityData.get(ORE_TYPE));
	}

	public int getShapeSeed() {
		return entityData.get(SHAPE_SEED);
	}

	public float getSize() {
		return entityData.get(SIZE);
	}

	public int getRole() {
		return entityData.get(ROLE);
	}

	/**
	 * A null type gives stone. Silk touch with a source block whose item isn't air gives that
	 * block item. Otherwise the type's drop item is used.
	 */
	private Item resolveItem(OreType type) {
		if (type == null) return Items.STONE;
		if (entityData.get(SILK_TOUCH) && type.sourceBlock() != null) {
			Item blockItem = type.sourceBlock().asItem();
			if (blockItem != Items.AIR) return blockItem;
		}
		return type.dropItem();
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public void tick() {
		super.tick();

		Vec3 velocity = getDeltaMovement();
		if (!isNoGravity()) {
			velocity = velocity.add(0.0, -GRAVITY, 0.0);
		}
		move(MoverType.SELF, velocity);

		// Friction runs after move, so onGround reflects where this tick's movement ended.
		if (onGround()) {
			velocity = new Vec3(velocity.x * GROUND_FRICTION, 0.0, velocity.z * GROUND_FRICTION);
		} else {
			velocity = velocity.multiply(AIR_FRICTION, AIR_FRICTION, AIR_FRICTION);
		}
		setDeltaMovement(velocity);

		// Clients simulate motion only. Aging, despawn and pickup happen on the server.
		if (level().isClientSide()) {
			return;
		}

		// Pre-increment, so the shard is discarded on the tick its age reaches 6001.
		if (++itemAge > DESPAWN) {
			discard();
			return;
		}

		// Pickup starts at age 9 and takes the nearest player within 1.3 blocks. Spectators block
		// pickup even if a non-spectator is farther away.
		if (itemAge > PICKUP_DELAY) {
			Player player = level().getNearestPlayer(this, PICKUP_RADIUS);
			if (player != null && !player.isSpectator()) {
				OreType type = OreTypes.byId(getOreType());
				Item item = resolveItem(type);
				player.getInventory().placeItemBackInInventory(new ItemStack(item));
				level().playSound(null, getX(), getY(), getZ(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS,
						0.2f, 0.9f + random.nextFloat() * 0.2f);
				// Reports one item taken by this player before discard removes the shard.
				player.take(this, 1);
				discard();
			}
		}
	}

	/**
	 * Returning false means every hit is ignored.
	 */
	@Override
	public final boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// We are not living; ignore damage entirely.
		return false;
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		// A missing "Ore" key keeps the current value, which is the coal default on a fresh
		// entity.
		input.getString("Ore").ifPresent(s -> entityData.set(ORE_TYPE, s));
		entityData.set(SHAPE_SEED, input.getIntOr("Shape", 0));
		entityData.set(SIZE, input.getFloatOr("Size", 1.0f));
		entityData.set(ROLE, input.getIntOr("Role", OrePiece.ROLE_COEUR));
		entityData.set(SILK_TOUCH, input.getBooleanOr("Silk", false));
		itemAge = input.getIntOr("Age", 0);
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		// Keys must match those read in readAdditionalSaveData.
		output.putString("Ore", getOreType().toString());
		output.putInt("Shape", getShapeSeed());
		output.putFloat("Size", getSize());
		output.putInt("Role", getRole());
		output.putBoolean("Silk", entityData.get(SILK_TOUCH));
		output.putInt("Age", itemAge);
	}
}
