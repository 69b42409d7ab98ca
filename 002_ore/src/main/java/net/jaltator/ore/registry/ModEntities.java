/*
 * Registers a chunk entity type and a smaller shard type, both in the miscellaneous category,
 * through one deferred entity register whose holders resolve only after it is registered on the
 * mod event bus.
 */
package net.jaltator.ore.registry;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.jaltator.ore.entity.OreChunkEntity;
import net.jaltator.ore.entity.OreShardEntity;

/** Entities registry. */
public final class ModEntities {
    private ModEntities() {}

    public static final DeferredRegister.Entities ENTITY_TYPES =
            DeferredRegister.createEntities("tactileore");

    /**
     * Hitbox is 0.6 blocks wide and tall, and clients track it within 8 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OreChunkEntity>> ORE_CHUNK =
            ENTITY_TYPES.registerEntityType(
                    "ore_chunk",
                    OreChunkEntity::new,
                    MobCategory.MISC,
                    b -> b.sized(0.6F, 0.6F).clientTrackingRange(8));

    /**
     * Half the chunk's size at 0.3 blocks, tracked over a shorter 6-chunk range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OreShardEntity>> ORE_SHARD =
            ENTITY_TYPES.registerEntityType(
                    "ore_shard",
                    OreShardEntity::new,
                    MobCategory.MISC,
                    b -> b.sized(0.3F, 0.3F).clientTrackingRange(6));
}
