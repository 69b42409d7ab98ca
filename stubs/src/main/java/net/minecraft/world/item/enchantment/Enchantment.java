// Stand-in for the host (Minecraft 26.1): an enchantment (only its identity matters here).
package net.minecraft.world.item.enchantment;

public final class Enchantment {
}
