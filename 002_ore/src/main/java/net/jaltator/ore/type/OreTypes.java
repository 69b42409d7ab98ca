package net.jaltator.ore.type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.FuelValues;
import net.minecraft.world.level.block.state.BlockState;
import net.jaltator.ore.TactileOre;

/**
 * Static database of ore types involved in the system.
 *
 * <p>Detection and grouping are DYNAMIC, by drop: every block of the {@code c:ores} /
 * {@code forge:ores} tags, every block whose path ends in {@code _ore} and the vanilla ores is an
 * "ore", and source blocks sharing the same drop are MERGED into one family.
 *
 * <p>The drop itself is resolved DYNAMICALLY by rolling the block's loot table
 * ({@link Block#getDrops} with a bare context) instead of guessing from the name. Without loot
 * resolved for a block, we fall back to the naming convention, kept only when the item really
 * exists in the registry.
 *
 * <p>The tool requirement (stone / iron / diamond) picks the representative block of a family.
 * Processing is deduced from the drop ({@link OreCategory}).
 */
public final class OreTypes {
    private OreTypes() {}

    private static final TagKey<Block> ORES =
            TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", "ores"));
    private static final TagKey<Block> FORGE_ORES =
            TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("forge", "ores"));
    private static final TagKey<Item> RAW_MATERIALS =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", "raw_materials"));

    /** Vanilla ores guaranteed even without tags. */
    private static final String[] VANILLA_ORE_IDS = {
        "coal_ore", "deepslate_coal_ore",
        "iron_ore", "deepslate_iron_ore",
        "copper_ore", "deepslate_copper_ore",
        "gold_ore", "deepslate_gold_ore", "nether_gold_ore",
        "redstone_ore", "deepslate_redstone_ore",
        "lapis_ore", "deepslate_lapis_ore",
        "diamond_ore", "deepslate_diamond_ore",
        "emerald_ore", "deepslate_emerald_ore",
        "nether_quartz_ore", "ancient_debris"
    };

    /** Loot rolls per block to deduce the drop item (random drops, chances). */
    private static final int LOOT_SAMPLES = 12;

    /**
     * A null or empty map makes ensureBuilt rebuild every cache on the next lookup.
     */
    private static Map<Block, OreType> byBlock; // built lazily, rebuilt while empty
    private static Map<Identifier, OreType> byId; // unique representative per drop
    private static List<OreType> ordered; // stable order
    private static RecipeManager recipeManager; // set by setServerContext
    private static FuelValues fuelValues; // idem — furnace fuels
    /** Dynamic drop resolved per ore block (loot roll) — null : naming fallback. */
    private static Map<Block, Item> lootDrops;

    /** Types synthesized for drop ids not found among the discovered ores. */
    private static final Map<Identifier, OreType> synthesized = new ConcurrentHashMap<>();

    /**
     * Sets the recipe/fuel context, RESOLVES each ore block's drop by loot roll (needs the level's
     * loot tables) and resets the caches.
     */
    public static synchronized void setServerContext(MinecraftServer server) {
        // Recipes and fuels feed classify, so they must be set before the caches rebuild.
        recipeManager = server.getRecipeManager();
        fuelValues = server.fuelValues();
        // Drops are resolved before byBlock is cleared, so the next rebuild groups blocks by these
        // new drops.
        lootDrops = computeLootDrops(server.overworld());
        byBlock = null;
        // Synthesized types were classified against the previous recipes and fuels, so they are
        // dropped too.
        synthesized.clear();
    }

    /**
     * Rolls each ore block's loot table with a bare context (origin position, no tool/entity) and
     * takes the most frequent item over {@link #LOOT_SAMPLES} rolls — correctly handles random drops
     * and chances. A block that doesn't drop is absent from the map (naming fallback).
     */
    private static Map<Block, Item> computeLootDrops(ServerLevel level) {
        Map<Block, Item> map = new HashMap<>();
        for (Block block : discoverOreBlocks()) {
            try {
                Item item = rollLootItem(level, block);
                // A null or AIR result leaves the block out of the map, so resolveDrop falls back
                // to its name.
                if (item != null && item != Items.AIR) map.put(block, item);
            } catch (Exception e) { // a faulty block must not break the others
                TactileOre.LOGGER.warn("Tactile: Ore — échec du roll de loot pour {} (repli sur le nom).",
                        BuiltInRegistries.BLOCK.getKey(block), e);
            }
        }
        return map;
    }

    /** Dominant item of the default state's loot over {@link #LOOT_SAMPLES} rolls (null if nothing). */
    private static Item rollLootItem(ServerLevel level, Block block) {
        BlockState state = block.defaultBlockState();
        Map<Item, Integer> tally = new HashMap<>();
        for (int i = 0; i < LOOT_SAMPLES; i++) {
            // The null argument means no block entity. The same state is rolled LOOT_SAMPLES times
            // so random drops even out.
            for (ItemStack stack : Block.getDrops(state, level, BlockPos.ZERO, null)) {
                // Counts are summed, not occurrences. For example, 4 redstone on each of 12 rolls
                // scores 48 against a rare extra item's few points.
                if (!stack.isEmpty()) tally.merge(stack.getItem(), stack.getCount(), Integer::sum);
            }
        }
        Item best = null;
        int bestN = 0;
        for (Map.Entry<Item, Integer> e : tally.entrySet()) {
            // Only a strictly larger total replaces the leader. On a tie, the item kept depends on
            // HashMap iteration order.
            if (e.getValue() > bestN) { bestN = e.getValue(); best = e.getKey(); }
        }
        // Null only when every roll dropped nothing.
        return best;
    }

    /** Ore type of a source block (null if unknown). */
    public static synchronized OreType forBlock(Block block) {
        ensureBuilt();
        return byBlock.get(block);
    }

    /** Ore type by drop id (incl. synthesized types). */
    public static OreType byId(Identifier dropId) {
        ensureBuilt();
        OreType type = byId.get(dropId);
        if (type != null) return type;
        // An unknown drop id gets a type made once and cached until the next setServerContext.
        return synthesized.computeIfAbsent(dropId, OreTypes::synthesize);
    }

    private static OreType synthesize(Identifier dropId) {
        // An id missing from the item registry falls back to stone, so the type is never
        // item-less.
        Item item =
                BuiltInRegistries.ITEM.containsKey(dropId)
                        ? BuiltInRegistries.ITEM.getValue(dropId)
                        : Items.STONE;
        // A synthesized type has no source block.
        return new OreType(dropId, item, classify(item), null);
    }

    public static List<OreType> all() {
        ensureBuilt();
        // The list is immutable and never null once ensureBuilt has run.
        return ordered;
    }

    private static synchronized void ensureBuilt() {
        // The check is for emptiness, not just null, so a build made before tags load is retried.
        if (byBlock != null && !byBlock.isEmpty()) return;
        // Tags/registries not ready (early boot): an empty result is built again
        // on the next access.
        List<Block> oreBlocks = discoverOreBlocks();

        // Group by DROP: each source block → resolved drop id (loot roll when available,
        // fallback naming). Two blocks sharing the drop → one family. Representative: the one
        // REQUIRING the maximum tier (diamond_ore rather than iron_ore for diamond; the first
        // one found on a tie).
        Map<Identifier, Block> repById = new LinkedHashMap<>();
        Map<Block, Identifier> dropOfBlock = new LinkedHashMap<>();
        for (Block block : oreBlocks) {
            Identifier dropId = BuiltInRegistries.ITEM.getKey(resolveDrop(block));
            dropOfBlock.put(block, dropId);
            Block prev = repById.get(dropId);
            // The tie-breaker is a strictly greater tier, so on a tie the earlier block wins in
            // discovery order: c tag, forge tag, registry, then the vanilla list.
            if (prev == null || tierRank(block) > tierRank(prev)) repById.put(dropId, block);
        }

        Map<Block, OreType> blocks = new LinkedHashMap<>();
        Map<Identifier, OreType> ids = new LinkedHashMap<>();
        List<OreType> list = new ArrayList<>();
        for (Map.Entry<Identifier, Block> e : repById.entrySet()) {
            Identifier dropId = e.getKey();
            Block rep = e.getValue();
            OreType type =
                    new OreType(dropId, resolveDrop(rep), classify(resolveDrop(rep)), rep);
            ids.put(dropId, type);
            list.add(type);
        }
        // Every source block maps to the type of its drop (the representative type).
        for (Block block : oreBlocks) blocks.put(block, ids.get(dropOfBlock.get(block)));

        byBlock = blocks;
        byId = ids;
        ordered = List.copyOf(list);
        // The log is skipped for empty builds, which are retried on every access before tags are
        // ready.
        if (!list.isEmpty()) {
            TactileOre.LOGGER.info("Tactile: Ore — {} type(s) de minerai découvert(s).", list.size());
        }
    }

    /**
     * Source blocks of game ores: the {@code c}/{@code forge} ORES tags, plus any block in the
     * registry whose path ends in {@code _ore}, plus {@link #VANILLA_ORE_IDS}. Each candidate is
     * then RESOLVED by its drop (see {@link #resolveDrop}), which merges blocks of the same drop.
     */
    private static List<Block> discoverOreBlocks() {
        // The set removes blocks found by several sources and keeps the order in which they were
        // first found.
        Set<Block> blocks = new LinkedHashSet<>();
        addTagEntries(blocks, ORES);
        addTagEntries(blocks, FORGE_ORES);
        for (Block block : BuiltInRegistries.BLOCK) {
            // Blocks not named *_ore, such as ancient_debris, are found only through tags or
            // VANILLA_ORE_IDS.
            if (BuiltInRegistries.BLOCK.getKey(block).getPath().endsWith("_ore")) blocks.add(block);
        }
        for (String id : VANILLA_ORE_IDS) {
            Identifier bid = Identifier.withDefaultNamespace(id);
            if (BuiltInRegistries.BLOCK.containsKey(bid)) {
                blocks.add(BuiltInRegistries.BLOCK.getValue(bid));
            }
        }
        return new ArrayList<>(blocks);
    }

    private static void addTagEntries(Set<Block> out, TagKey<Block> tag) {
        // An unbound or unknown tag adds nothing instead of failing.
        for (Holder<Block> entry : BuiltInRegistries.BLOCK.getTagOrEmpty(tag)) {
            out.add(entry.value());
        }
    }

    /**
     * The ore's actual drop: loot roll resolved in {@link #computeLootDrops} when a level is
     * available, otherwise (loot not yet loaded / roll failure) the naming convention.
     */
    private static Item resolveDrop(Block block) {
        if (lootDrops != null) {
            Item looted = lootDrops.get(block);
            if (looted != null) return looted;
        }
        return resolveDropByName(block);
    }

    /**
     * Fallback by naming convention (used when no loot drop is known): {@code <ns>:xxx_ore →
     * raw_xxx}; deepslate/nether prefixes stripped; {@code raw_} version first, then direct
     * (vanilla: {@code coal}, {@code diamond}, {@code quartz}…). Unresolved → the block's item,
     * or stone if it has none.
     */
    private static Item resolveDropByName(Block block) {
        Identifier blockId = BuiltInRegistries.BLOCK.getKey(block);
        String ns = blockId.getNamespace();
        String base = blockId.getPath();
        // For example, deepslate_iron_ore becomes iron, which gives raw_iron. nether_quartz_ore
        // becomes quartz; raw_quartz is absent, so the item quartz is used.
        if (base.endsWith("_ore")) base = base.substring(0, base.length() - 4);
        base = stripPrefix(base, "deepslate_");
        base = stripPrefix(base, "nether_");

        Item special =
                switch (base) {
                    case "lapis" -> Items.LAPIS_LAZULI; // item is named "lapis_lazuli", not "lapis"

                    default -> null;
                };
        if (special != null) return special;

        // The raw_ form is tried first, so a base that has both forms resolves to the raw item.
        Item raw = findItem(ns, "raw_" + base);
        if (raw != null) return raw;
        Item direct = findItem(ns, base);
        if (direct != null) return direct;
        Item blockItem = block.asItem();
        return blockItem != Items.AIR ? blockItem : Items.STONE;
    }

    private static Item findItem(String ns, String name) {
        Identifier a = Identifier.fromNamespaceAndPath(ns, name);
        // The block's own namespace takes priority over minecraft.
        if (BuiltInRegistries.ITEM.containsKey(a)) return BuiltInRegistries.ITEM.getValue(a);
        // vanilla placed under the minecraft namespace (coal, diamond, quartz...)
        Identifier b = Identifier.withDefaultNamespace(name);
        if (BuiltInRegistries.ITEM.containsKey(b)) return BuiltInRegistries.ITEM.getValue(b);
        return null;
    }

    /**
     * Tier requirement of a block (tag check, not state props — works for modded
     * blockstates): diamond > iron > stone > wood/none. Used as the representative
     * tie-breaker inside a drop group.
     */
    private static int tierRank(Block block) {
        BlockState s = block.defaultBlockState();
        // The highest tier is checked first, so a block in several tags gets its highest rank.
        if (s.is(BlockTags.NEEDS_DIAMOND_TOOL)) return 3;
        if (s.is(BlockTags.NEEDS_IRON_TOOL)) return 2;
        if (s.is(BlockTags.NEEDS_STONE_TOOL)) return 1;
        return 0;
    }

    private static OreCategory classify(Item drop) {
        // Smeltability is checked before fuel, so a drop that is both counts as RAW.
        if (isSmeltable(drop)) return OreCategory.RAW;
        if (isFuel(drop)) return OreCategory.OTHER; // coal/charcoal: fuel
        return OreCategory.GEM;
    }

    /**
     * True for {@code raw_*} drops, items tagged {@code c:raw_materials}, or items accepted by a
     * registered smelting/blasting recipe.
     */
    private static boolean isSmeltable(Item drop) {
        Identifier id = BuiltInRegistries.ITEM.getKey(drop);
        // The raw_ prefix or tag settles the answer without scanning recipes.
        if (id.getPath().startsWith("raw_") || drop.builtInRegistryHolder().is(RAW_MATERIALS)) {
            return true;
        }
        // Without a server context, only the name and tag checks apply.
        if (recipeManager != null) {
            ItemStack stack = new ItemStack(drop);
            // Every recipe is scanned on each call, so the cost grows with the recipe count.
            for (RecipeHolder<?> holder : recipeManager.getRecipes()) {
                if (holder.value() instanceof AbstractCookingRecipe cooking
                        && (cooking.getType() == RecipeType.SMELTING
                                || cooking.getType() == RecipeType.BLASTING)
                        && cooking.input().test(stack)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Furnace fuel (coal, charcoal...). */
    private static boolean isFuel(Item drop) {
        if (fuelValues != null && fuelValues.fuelItems().contains(drop)) return true;
        // name fallback (e.g. when no server context has been set)
        String path = BuiltInRegistries.ITEM.getKey(drop).getPath();
        // Only the exact paths coal and charcoal match, in any namespace.
        return path.equals("coal") || path.equals("charcoal");
    }

    private static String stripPrefix(String s, String prefix) {
        // Only one leading occurrence is removed.
        return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
    }
}
