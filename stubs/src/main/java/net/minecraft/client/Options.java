// Stand-in for the host (Minecraft 26.1): the client options (the key bindings the mod reads).
package net.minecraft.client;

public class Options {
    public final KeyMapping keyAttack = new KeyMapping("key.attack");
}
