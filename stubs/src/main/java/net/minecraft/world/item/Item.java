// Stand-in for the host (Minecraft 26.1): an item; a pickaxe has a tier (0 wood/gold .. 4 netherite) and a speed.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

public class Item {
    private final int pickaxeTier;
    private final float destroySpeed;

    public Item() { this(-1, 1f); }

    public Item(int pickaxeTier, float destroySpeed) {
        this.pickaxeTier = pickaxeTier;
        this.destroySpeed = destroySpeed;
    }

    public int pickaxeTier() { return pickaxeTier; }

    public float destroySpeed() { return destroySpeed; }

    public Holder.Reference<Item> builtInRegistryHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(this); }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }
}
