// Stand-in for the host (Minecraft 26.1): the world renderer: records the sections set dirty; a plain packed light.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;

public class LevelRenderer {
    /** The sections set dirty ({@link SectionPos#asLong}), in call order, for the host to read. */
    public final List<Long> dirtySections = new ArrayList<>();

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(SectionPos.asLong(sectionX, sectionY, sectionZ));
    }

    /** Sky light 15 when no occluding block is above in the column, else 0; block light 0; packed {@code block << 4 | sky << 20}. */
    public static int getLightCoords(BlockAndTintGetter level, BlockPos pos) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int sky = 15;
        for (int y = pos.getY() + 1; y < Level.MIN_Y + Level.SECTION_COUNT * 16; y++) {
            if (level.getBlockState(p.set(pos.getX(), y, pos.getZ())).canOcclude()) { sky = 0; break; }
        }
        int block = 0;
        return block << 4 | sky << 20;
    }
}
