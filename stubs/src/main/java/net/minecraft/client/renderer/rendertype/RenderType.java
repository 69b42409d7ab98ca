// Stand-in for the host (Minecraft 26.1): how submitted geometry is drawn (a name here).
package net.minecraft.client.renderer.rendertype;

public record RenderType(String name) {
}
