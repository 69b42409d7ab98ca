// Stand-in for the host (Minecraft 26.1): a key binding, held or not (the host sets it).
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private boolean down;

    public KeyMapping(String name) { this.name = name; }

    @Override public String toString() { return name; }

    public boolean isDown() { return down; }

    public void setDown(boolean down) { this.down = down; }
}
