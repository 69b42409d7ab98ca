// Stand-in for the host (Minecraft 26.1): the render types the mod draws with.
package net.minecraft.client.renderer.rendertype;

public final class RenderTypes {
    private RenderTypes() {}

    private static final RenderType SOLID_MOVING_BLOCK = new RenderType("solid_moving_block");

    public static RenderType solidMovingBlock() { return SOLID_MOVING_BLOCK; }
}
