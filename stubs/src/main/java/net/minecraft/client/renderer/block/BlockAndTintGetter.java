// Stand-in for the host (Minecraft 26.1): a readable region of blocks that rendering reads (a level, a section's region).
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.BlockGetter;

public interface BlockAndTintGetter extends BlockGetter {
}
