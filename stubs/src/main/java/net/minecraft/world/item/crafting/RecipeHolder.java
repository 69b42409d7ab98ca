// Stand-in for the host (Minecraft 26.1): a loaded recipe.
package net.minecraft.world.item.crafting;

public record RecipeHolder<T>(T value) {
}
