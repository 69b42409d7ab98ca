/*
 * Parses JSON through the codecs of OrePiece, OreSwapIndex and OreOriginal to show which fields
 * fall back to defaults and which ones make the parse fail when absent.
 */
package net.jaltator.ore.vein;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.jaltator.ore.TestHost;

import org.junit.jupiter.api.Test;

class CodecTest {

    /**
     * Lets the test JSON use single quotes inside Java strings.
     */
    private static JsonElement json(String s) { return JsonParser.parseString(s.replace('\'', '"')); }

    @Test
    void optionalFieldsMayBeAbsentAndRequiredOnesMayNot() {
        TestHost.boot();
        // Left open so each case can add its own ending, with or without cells.
        String piece = "{'x':1.5,'y':-2,'z':3,'rx':10,'ry':20,'rz':30,'ore':'minecraft:raw_iron'";
        OrePiece p = OrePiece.CODEC.parse(JsonOps.INSTANCE, json(piece + ",'cells':[[1,-2,3]]}")).getOrThrow();
        assertEquals(List.of(new BlockPos(1, -2, 3)), p.cells());
        // harvested and role are absent and take their defaults, an empty list and ROLE_COEUR.
        assertEquals(List.of(), p.harvested());
        assertEquals(OrePiece.ROLE_COEUR, p.role());
        // Without cells the parse fails.
        assertTrue(OrePiece.CODEC.parse(JsonOps.INSTANCE, json(piece + "}")).isError());

        OreSwapIndex index = OreSwapIndex.CODEC.parse(JsonOps.INSTANCE, json("{'chunks':[5,-7]}")).getOrThrow();
        assertFalse(index.isDisabled());
        // The snapshot has no fixed order, so it is sorted before the compare.
        long[] chunks = index.snapshot();
        Arrays.sort(chunks);
        assertArrayEquals(new long[] {-7, 5}, chunks);
        // chunks is required even when disabled is given.
        assertTrue(OreSwapIndex.CODEC.parse(JsonOps.INSTANCE, json("{'disabled':true}")).isError());

        // pos alone is not enough.
        assertTrue(OreOriginal.CODEC.parse(JsonOps.INSTANCE, json("{'pos':[1,2,3]}")).isError());
    }
}
