// Stand-in for the host (Minecraft 26.1): a furnace-like recipe (smelting or blasting).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/**
 * Keeps no cooking time or experience, which vanilla recipes carry.
 */
public class AbstractCookingRecipe {
    private final RecipeType<?> type;
    private final Ingredient input;
    private final ItemStack result;

    public AbstractCookingRecipe(RecipeType<?> type, Ingredient input, ItemStack result) {
        this.type = type;
        this.input = input;
        this.result = result;
    }

    public RecipeType<?> getType() { return type; }

    public Ingredient input() { return input; }

    public ItemStack result() { return result; }
}
