// Stand-in for the host (Minecraft 26.1): the recipe kinds the mod checks.
package net.minecraft.world.item.crafting;

public final class RecipeType<T> {
    public static final RecipeType<AbstractCookingRecipe> SMELTING = new RecipeType<>();
    public static final RecipeType<AbstractCookingRecipe> BLASTING = new RecipeType<>();
}
