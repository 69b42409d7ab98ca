// Stand-in for the host (Minecraft 26.1): a player's inventory, as a list of stacks.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Inventory {
    private final List<ItemStack> items = new ArrayList<>();

    /**
     * Merges with no stack-size or slot limit, unlike vanilla's capped slots.
     */
    public void placeItemBackInInventory(ItemStack stack) {
        for (ItemStack s : items) {
            if (s.getItem() == stack.getItem()) { s.grow(stack.getCount()); return; }
        }
        items.add(stack);
    }

    public int countItem(Item item) {
        int n = 0;
        for (ItemStack s : items) if (s.getItem() == item) n += s.getCount();
        return n;
    }
}
