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
import net.jaltator.ore.vein.OrePiece;

/**
 * Une « puce » de minerai détachée. Pas une vanilla {@code ItemEntity} :
 * elle tombe avec sa propre gravité, ne subit aucun dégât et se récolte via
 * {@link #harvest(ServerPlayer)}. Elle porte la cellule d'origine, sa place
 * dans le détachement, son rôle, sa direction sortante et son type de
 * minerai (SynchedEntityData + sauvegarde).
 */
public class OreChunkEntity extends Entity {

    private static final EntityDataAccessor<Integer> CELL_SEED =
            SynchedEntityData.defineId(OreChunkEntity.class, EntityDataSerializers.INT);
    /** Nombre de morceaux du détachement. */
    private static final EntityDataAccessor<Integer> MORCEAU_COUNT =
            SynchedEntityData.defineId(OreChunkEntity.class, EntityDataSerializers.INT);
    /** Position du morceau dans le détachement (règle l'effet de récolte). */
    private static final EntityDataAccessor<Integer> MORCEAU_INDEX =
            SynchedEntityData.defineId(OreChunkEntity.class, EntityDataSerializers.INT);
    /** Rôle transmis aux éclats à la récolte. */
    private static final EntityDataAccessor<Integer> ROLE =
            SynchedEntityData.defineId(OreChunkEntity.class, EntityDataSerializers.INT);
    /** Direction sortante du détachement — oriente les éclats. Les trois
     *  composantes à 0 = pas de direction. */
    private static final EntityDataAccessor<Float> OUT_X =
            SynchedEntityData.defineId(OreChunkEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> OUT_Y =
            SynchedEntityData.defineId(OreChunkEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> OUT_Z =
            SynchedEntityData.defineId(OreChunkEntity.class, EntityDataSerializers.FLOAT);
    /** Type de minerai (id sérialisé). */
    private static final EntityDataAccessor<String> ORE_TYPE =
            SynchedEntityData.defineId(OreChunkEntity.class, EntityDataSerializers.STRING);

    /** Type par défaut de {@code ORE_TYPE}. */
    private static final Identifier DEFAULT_ORE =
            Identifier.withDefaultNamespace("coal");

    /** Accélération de chute par tick. */
    private static final double GRAVITY = 0.09;
    private static final double AIR_FRICTION = 0.96;

    /** Vrai tant que la puce repose au sol : l'impact ne se joue qu'au
     *  premier contact. */
    private boolean landed;

    public OreChunkEntity(EntityType<? extends OreChunkEntity> type, Level level) {
        super(type, level);
    }

    /** Fabrique et fait apparaître une puce en {@code (x, y, z)}.
     *  {@code cellSeed} identifie la cellule d'origine ;
     *  {@code morceauIndex}/{@code morceauCount} placent la puce dans son
     *  détachement ; {@code outward} oriente les éclats (peut être
     *  {@code null}). */
    public static void spawn(Level level, double x, double y, double z,
                             int cellSeed, int morceauCount, int morceauIndex,
                             int role, float[] outward,
                             Identifier oreType, RandomSource random) {
        OreChunkEntity puce = new OreChunkEntity(ModEntities.ORE_CHUNK.get(), level);
        puce.snapTo(x, y, z, 0f, 0f);
        puce.entityData.set(CELL_SEED, cellSeed);
        puce.entityData.set(MORCEAU_COUNT, morceauCount);
        puce.entityData.set(MORCEAU_INDEX, morceauIndex);
        puce.entityData.set(ROLE, role);
        puce.entityData.set(OUT_X, outward != null ? outward[0] : 0f);
        puce.entityData.set(OUT_Y, outward != null ? outward[1] : 0f);
        puce.entityData.set(OUT_Z, outward != null ? outward[2] : 0f);
        puce.setOreType(oreType);
        // Léger frémissement horizontal initial.
        puce.setDeltaMovement((random.nextDouble() - 0.5) * 0.04, 0,
                (random.nextDouble() - 0.5) * 0.04);
        // All synced data is set before the entity is added, so the spawn already carries it.
        level.addFreshEntity(puce);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(CELL_SEED, 0);
        builder.define(MORCEAU_COUNT, 1);
        builder.define(MORCEAU_INDEX, 0);
        builder.define(ROLE, OrePiece.ROLE_COEUR);
        builder.define(OUT_X, 0f);
        builder.define(OUT_Y, 0f);
        builder.define(OUT_Z, 0f);
        builder.define(ORE_TYPE, DEFAULT_ORE.toString());
    }

    public void setOreType(Identifier oreType) {
        entityData.set(ORE_TYPE, oreType.toString());
    }

    public Identifier getOreType() {
        return Identifier.parse(entityData.get(ORE_TYPE));
    }

    public int getCellSeed() {
        return entityData.get(CELL_SEED);
    }

    public int getMorceauCount() {
        return entityData.get(MORCEAU_COUNT);
    }

    public int getMorceauIndex() {
        return entityData.get(MORCEAU_INDEX);
    }

    public int getRole() {
        return entityData.get(ROLE);
    }

    /** Direction sortante des éclats, ou {@code null} si elle est nulle. */
    public float[] getOutward() {
        float x = entityData.get(OUT_X);
        float y = entityData.get(OUT_Y);
        float z = entityData.get(OUT_Z);
        // The zero vector is the marker for no direction, so a real direction of (0, 0, 0) cannot
        // be told apart from null, which spawn stores as zeros.
        return (x == 0f && y == 0f && z == 0f) ? null : new float[] {x, y, z};
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean canBeCollidedWith(Entity other) {
        if (other instanceof OreChunkEntity) {
            return false; // pas de collision entre puces
        }
        return !isRemoved();
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 movement = getDeltaMovement();
        if (!isNoGravity()) {
            movement = movement.add(0, -GRAVITY, 0);
        }
        // Vitesse de chute mesurée avant le déplacement.
        double fallSpeed = movement.y;
        move(MoverType.SELF, movement);
        if (onGround()) {
            // A chip starting at rest has fallSpeeds of -0.09, -0.176 and then -0.259, so it must
            // fall for three ticks (about half a block) before a landing plays the impact.
            if (!landed && fallSpeed < -0.2) {
                onImpact(); // premier contact avec le sol
            }
            // landed stays true while the chip rests on the ground, so the impact plays once per
            // landing. Leaving the ground resets it for the next fall.
            landed = true;
            // On the ground, horizontal speed keeps 60 % per tick and vertical speed is reset to
            // 0.
            movement = new Vec3(movement.x * 0.6, 0, movement.z * 0.6);
        } else {
            landed = false;
            movement = movement.multiply(AIR_FRICTION, AIR_FRICTION, AIR_FRICTION);
        }
        setDeltaMovement(movement);
    }

    /** Touche le sol : son d'impact + particules du bloc dessous (serveur). */
    private void onImpact() {
        Level level = level();
        OreType type = OreTypes.byId(getOreType());
        // Unknown ore ids fall back to the OTHER category for the impact effect.
        OreCategory cat = type != null ? type.category() : OreCategory.OTHER;
        OreChip.playImpact(level, getX(), getY(), getZ(), cat, random);
        if (level instanceof ServerLevel serverLevel) {
            BlockPos below = blockPosition().below();
            BlockState ground = level.getBlockState(below);
            if (!ground.isAir()) {
                serverLevel.sendParticles(
                        new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        getX(), getY(), getZ(), 8,
                        0.15, 0.02, 0.15, 0.02);
            }
        }
    }

    /** Récolte la puce : valide, joue l'effet, fait jaillir les éclats puis
     *  retire l'entité. En créatif, aucun éclat n'est produit. */
    public void harvest(ServerPlayer player) {
        // Harvest does nothing on the client or on a chip that was already removed.
        if (isRemoved() || !(level() instanceof ServerLevel level)) {
            return;
        }
        Identifier oreType = getOreType();
        // Validation via le module partagé ; échec = rien ne se passe.
        if (!OreChip.validate(player, level, oreType, getX(), getY(), getZ())) {
            return;
        }
        // Fraction déduite de la position le long du détachement.
        int count = getMorceauCount();
        // With count 4, indexes 0 to 3 give 0, 1/3, 2/3 and 1. A single piece, or a count of 0 or
        // below, gives 1.0, and the count > 1 test avoids dividing by zero.
        float frac = count > 1
                ? (float) getMorceauIndex() / (count - 1) : 1.0f;
        OreChip.chipFx(level, oreType, getX(), getY(), getZ(), frac);
        if (!player.isCreative()) {
            // 1 éclat, plus jusqu'à « fortune » en bonus sans toucher de soie,
            // lancés dans la direction sortante du détachement.
            float[] out = getOutward();
            double ox = out != null ? out[0] : 0, oy = out != null ? out[1] : 0,
                    oz = out != null ? out[2] : 0;
            boolean silkTouch = OreChip.hasSilkTouch(player);
            int shards = 1;
            if (!silkTouch) {
                int fortune = OreChip.fortuneLevel(player);
                if (fortune > 0) {
                    // Fortune 3 gives 1 + nextInt(4), so 1 to 4 shards. Silk touch ignores fortune
                    // and always gives exactly 1 shard.
                    shards += random.nextInt(fortune + 1);
                }
            }
            OreShardEntity.spawnBurst(level, getX(), getY(), getZ(),
                    ox, oy, oz, oreType, getRole(), shards, silkTouch, random);
        }
        // The chip is removed only after validation passes. In creative it is removed without
        // producing shards.
        discard();
    }

    @Override
    public final boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false; // insensible aux dégâts : seule la récolte compte
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        entityData.set(CELL_SEED, input.getIntOr("CellSeed", 0));
        // A saved count below 1 is raised to 1, which matches the default set in
        // defineSynchedData.
        entityData.set(MORCEAU_COUNT, Math.max(1, input.getIntOr("MCount", 1)));
        entityData.set(MORCEAU_INDEX, input.getIntOr("MIndex", 0));
        entityData.set(ROLE, input.getIntOr("Role", OrePiece.ROLE_COEUR));
        entityData.set(OUT_X, input.getFloatOr("OutX", 0f));
        entityData.set(OUT_Y, input.getFloatOr("OutY", 0f));
        entityData.set(OUT_Z, input.getFloatOr("OutZ", 0f));
        // When Ore is absent, the default coal id from defineSynchedData is kept.
        input.getString("Ore").ifPresent(s -> setOreType(Identifier.parse(s)));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("CellSeed", getCellSeed());
        output.putInt("MCount", getMorceauCount());
        output.putInt("MIndex", getMorceauIndex());
        output.putInt("Role", getRole());
        output.putFloat("OutX", entityData.get(OUT_X));
        output.putFloat("OutY", entityData.get(OUT_Y));
        output.putFloat("OutZ", entityData.get(OUT_Z));
        output.putString("Ore", getOreType().toString());
    }
}
