// Stand-in for the host (Minecraft 26.1): loads the vanilla content into the registries once.
package net.minecraft.server;

import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;

public final class Bootstrap {
    private Bootstrap() {}

    public static void bootStrap() {
        Items.AIR.hashCode();
        Enchantments.FORTUNE.hashCode();
    }
}
