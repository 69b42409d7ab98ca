// Stand-in for the host (Minecraft 26.1): an item with a count and enchantment levels.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;
    private final Map<Enchantment, Integer> enchantments = new HashMap<>();

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() { return item; }

    public int getCount() { return count; }

    public void grow(int n) { count += n; }

    public boolean isEmpty() { return item == Items.AIR || count <= 0; }

    public void enchant(Holder<Enchantment> enchantment, int level) { enchantments.put(enchantment.value(), level); }

    public int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        return enchantments.getOrDefault(enchantment.value(), 0);
    }

    /** A block that needs a pickaxe drops only with one of at least its tier. */
    public boolean isCorrectToolForDrops(BlockState state) {
        return !state.getBlock().isSolid() || item.pickaxeTier() >= state.requiredTier();
    }
}
