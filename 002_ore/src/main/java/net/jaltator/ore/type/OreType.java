package net.jaltator.ore.type;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** An ore family, identified by its drop. */
public record OreType(Identifier id, Item dropItem, OreCategory category, Block sourceBlock) {}
