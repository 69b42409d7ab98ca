// Stand-in for the host (Minecraft 26.1): the furnace fuels (coal and charcoal).
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class FuelValues {
    public Set<Item> fuelItems() { return Set.of(Items.COAL, Items.CHARCOAL); }
}
