// Stand-in for the host (Minecraft 26.1): a block with one state, a hardness, a solid flag and plain loot.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    final float destroyTime;
    final boolean solid;
    private final BlockState defaultState;
    private Item item;
    private Item lootItem;
    private int lootMin, lootMax;

    public Block(float destroyTime, boolean solid) {
        this.destroyTime = destroyTime;
        this.solid = solid;
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() { return defaultState; }

    public float destroyTime() { return destroyTime; }

    public boolean isSolid() { return solid; }

    public Item asItem() { return item != null ? item : Items.AIR; }

    /** Host side: the block's item, and what its loot table drops (min..max of one item). */
    public void setItem(Item item) { this.item = item; }

    public void setLoot(Item drop, int min, int max) { lootItem = drop; lootMin = min; lootMax = max; }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, Object blockEntity) {
        Block b = state.getBlock();
        List<ItemStack> out = new ArrayList<>();
        Item drop = b.lootItem != null ? b.lootItem : b.asItem();
        if (drop == Items.AIR) return out;
        int n = b.lootItem == null ? 1 : b.lootMin + level.getRandom().nextInt(b.lootMax - b.lootMin + 1);
        out.add(new ItemStack(drop, n));
        return out;
    }
}
