package net.jaltator.ore.type;

import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Bootstrap;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.jaltator.ore.TestHost;

import org.junit.jupiter.api.Test;

class OreTypesTest {
    /** Two blocks of another mod: neither needs a tool tier, both drop an existing family's item. */
    private static final Block GALENA, SOFT_IRON_ORE;

    static {
        Bootstrap.bootStrap();
        GALENA = modBlock("galena", Items.EMERALD);
        SOFT_IRON_ORE = modBlock("soft_iron_ore", Items.RAW_IRON);
        TagKey<Block> forgeOres = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("forge", "ores"));
        BuiltInRegistries.BLOCK.tag(forgeOres, GALENA);
    }

    private static Block modBlock(String name, Item drop) {
        Identifier id = Identifier.fromNamespaceAndPath("tactiletest", name);
        Block b = BuiltInRegistries.BLOCK.register(id, new Block(3f, true));
        b.setLoot(drop, 1, 1);
        return b;
    }

    @Test
    void modOresFoundByTagOrNameJoinTheirDropFamilyWhoseSourceKeepsTheHighestTier() {
        TestHost.startServer(TestHost.filler(TestHost.blocks()));
        // Found through forge:ores only (no _ore in its name), grouped by its loot.
        assertSame(OreTypes.forBlock(Blocks.EMERALD_ORE), OreTypes.forBlock(GALENA));
        assertSame(OreTypes.forBlock(Blocks.IRON_ORE), OreTypes.forBlock(SOFT_IRON_ORE));
        // Found after the vanilla blocks but needing no tier, so it is not the family's source.
        assertSame(Blocks.EMERALD_ORE, OreTypes.forBlock(GALENA).sourceBlock());
        assertSame(Blocks.IRON_ORE, OreTypes.forBlock(SOFT_IRON_ORE).sourceBlock());
    }
}
