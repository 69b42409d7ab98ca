// Stand-in for the host (Minecraft 26.1): shape factories.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private Shapes() {}

    private static final VoxelShape EMPTY = new VoxelShape(null);
    private static final VoxelShape BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));

    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape block() { return BLOCK; }

    /**
     * A zero-size box stays non-empty here, while the game's Shapes gives the empty shape.
     */
    public static VoxelShape create(AABB box) { return new VoxelShape(box); }
}
