// Stand-in for the host (Minecraft 26.1): the state of the level frame being drawn (its camera).
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
