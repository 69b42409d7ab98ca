// Stand-in for the host (Minecraft 26.1): the hands.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
