// Stand-in for the host (Minecraft 26.1): a screen (nothing is drawn; an open one is the client's screen field).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;

    protected Screen(Component title) { this.title = title; }
}
