// Stand-in for the host (Minecraft 26.1): what an entity renderer draws from.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x, y, z;
    public float ageInTicks;
    public int lightCoords;
}
