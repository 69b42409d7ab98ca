// Stand-in for the host (Minecraft 26.1): entity categories.
package net.minecraft.world.entity;

public enum MobCategory { MISC }
