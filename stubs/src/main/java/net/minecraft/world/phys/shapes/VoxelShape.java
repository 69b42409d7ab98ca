// Stand-in for the host (Minecraft 26.1): a collision shape made of one box, or nothing.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private final AABB box;

    VoxelShape(AABB box) { this.box = box; }

    public boolean isEmpty() { return box == null; }

    public AABB bounds() { return box; }

    public VoxelShape move(double dx, double dy, double dz) { return box == null ? this : new VoxelShape(box.move(dx, dy, dz)); }
}
