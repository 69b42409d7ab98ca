// Stand-in for the host (Minecraft 26.1): the vanilla smelting and blasting of raw metals and ancient debris.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    /**
     * Only these eight recipes exist; vanilla loads every recipe from data packs.
     */
    public RecipeManager() {
        cook(Items.RAW_IRON, Items.IRON_INGOT);
        cook(Items.RAW_COPPER, Items.COPPER_INGOT);
        cook(Items.RAW_GOLD, Items.GOLD_INGOT);
        cook(Items.ANCIENT_DEBRIS, Items.NETHERITE_SCRAP);
    }

    private void cook(Item in, Item out) {
        for (RecipeType<?> type : List.of(RecipeType.SMELTING, RecipeType.BLASTING)) {
            recipes.add(new RecipeHolder<>(new AbstractCookingRecipe(type, Ingredient.of(in), new ItemStack(out))));
        }
    }

    public Collection<RecipeHolder<?>> getRecipes() { return recipes; }
}
