/*
 * Drives the tactileore command through a TestWorld and checks the chat replies, blocks, piece
 * lists, chunk attachments and swap index. The disable test follows a restore from its start
 * message, through its per-tick progress, to its done message. It then reloads saved data and
 * posts a server-started event to show that the disabled mark survives a restart, and finally
 * starts a second world while a restore is still pending. OreGen.danglingChancePct and
 * OreVeinConverter.AUTO_CONVERT are static and shared by every test, so each test puts them back
 * in a finally block.
 */
package net.jaltator.ore.command;

import static net.jaltator.ore.TestWorld.chat;
import static net.jaltator.ore.TestWorld.id;
import static net.jaltator.ore.TestWorld.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.jaltator.ore.TestHost;
import net.jaltator.ore.TestWorld;
import net.jaltator.ore.registry.ModAttachments;
import net.jaltator.ore.vein.OreGen;
import net.jaltator.ore.vein.OrePiece;
import net.jaltator.ore.vein.OreSwapIndex;
import net.jaltator.ore.vein.OreVeinConverter;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.junit.jupiter.api.Test;

class CommandsTest {

    @Test
    void disablePutsBackTheOriginalOresAndStaysDisabledAfterARestart() {
        // Zero keeps cores from growing dangling tentacles, so the only pieces are the converted
        // box and the gold piece added below.
        int dangling = OreGen.danglingChancePct;
        OreGen.danglingChancePct = 0;
        try {
            // The box spans 3 by 3 by 3, which is 27 deepslate iron ore blocks in chunk (0, 0).
            TestWorld w = TestWorld.start(TestHost.box(TestHost.blocks(), Blocks.DEEPSLATE_IRON_ORE, 2, 20, 2, 4, 22, 4));
            ServerPlayer p = w.join(8.5, 64, 8.5);
            // Radius 1 loads 3 by 3 chunks, the 9 that the start message reports.
            w.load(1);
            // A piece in a chunk without recorded originals: its source ore is put back.
            BlockPos gold = new BlockPos(24, 40, 8);
            // x = 24 puts it in chunk (1, 0), where no original is recorded for it, and the
            // restore falls back to gold ore.
            w.addPiece(id("raw_gold"), OrePiece.ROLE_PETIT, gold);
            w.run(p, "tactileore disable");
            // The flag drops as soon as the command runs, before any chunk is restored.
            assertFalse(OreVeinConverter.AUTO_CONVERT);
            assertTrue(last(p).startsWith("§eDésactivation lancée") && last(p).contains(" 9 chunk(s)"), last(p));
            w.tick(1); // 8 chunks a tick
            assertFalse(last(p).startsWith("§aDésactivation terminée"));
            // The second tick handles the ninth chunk; the total is the 27 box blocks plus the
            // gold block, 28.
            w.tick(1);
            assertEquals("§aDésactivation terminée : 28 bloc(s) de minerai vanilla reposé(s) sur 9 chunks. "
                    + "Tu peux retirer le mod en sécurité.", last(p));
            // The recorded original comes back: deepslate iron ore, not plain iron ore.
            assertTrue(w.level.getBlockState(new BlockPos(2, 20, 2)).is(Blocks.DEEPSLATE_IRON_ORE));
            assertTrue(w.level.getBlockState(gold).is(Blocks.GOLD_ORE));
            assertEquals(List.of(), w.allPieces());
            // Pieces, originals and the index are all emptied, so the saved data keeps nothing of
            // the mod.
            assertEquals(List.of(), w.level.getChunk(0, 0).getData(ModAttachments.ORIGINAL_ORES));
            assertEquals(0, OreSwapIndex.get(w.level).size());

            w.level.getDataStorage().reload(); // a restart: saved data reloaded, the flag back to its default
            // The flag is forced back on, so only the disabled mark in the reloaded index can turn
            // it off when the started event is handled.
            OreVeinConverter.AUTO_CONVERT = true;
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(w.server));
            assertFalse(OreVeinConverter.AUTO_CONVERT);
            // Enable must both set the flag and clear the disabled mark in the index.
            w.run(p, "tactileore enable");
            assertTrue(OreVeinConverter.AUTO_CONVERT);
            assertFalse(OreSwapIndex.get(w.level).isDisabled());

            // Leaving the world while a restore runs: the next world's restore starts and ends.
            w.run(p, "tactileore disable");
            // This box spans 2 by 2 by 2, the 8 blocks expected in its done message.
            TestWorld next = TestWorld.start(TestHost.box(TestHost.blocks(), Blocks.IRON_ORE, 2, 20, 2, 3, 21, 3));
            ServerPlayer q = next.join(8.5, 64, 8.5);
            next.load(1);
            next.run(q, "tactileore disable");
            assertTrue(last(q).startsWith("§eDésactivation lancée"), last(q));
            // Two ticks cover 9 chunks at 8 a tick.
            next.tick(2);
            assertTrue(last(q).startsWith("§aDésactivation terminée : 8 bloc(s)"), last(q));
            assertTrue(next.level.getBlockState(new BlockPos(2, 20, 2)).is(Blocks.IRON_ORE));
        } finally {
            OreGen.danglingChancePct = dangling;
            OreVeinConverter.AUTO_CONVERT = true;
        }
    }

    @Test
    void refusedCommandsAnswerWithAFailureAndChangeNothing() {
        // There is no ore box, so conversion makes no pieces in the 9 loaded chunks.
        TestWorld w = TestWorld.start().load(1);
        ServerPlayer op = w.join(8.5, 64, 8.5);
        w.run(op, "tactileore regen 1");
        assertEquals("Aucun gisement Tactile chargé dans la zone (rayon 1 chunks).", last(op));
        // Radius 13 is refused, so no scan header reaches the chat.
        w.run(op, "tactileore scan 13");
        assertFalse(chat(op).stream().anyMatch(m -> m.startsWith("=== Scan")));
        // This player is built with 0, where ExampleHost passes 2, and its autoconvert request is
        // refused.
        ServerPlayer guest = new ServerPlayer(w.level, 0);
        try {
            w.run(guest, "tactileore autoconvert off");
            assertTrue(OreVeinConverter.AUTO_CONVERT);
            // The refusal is the only message this player gets.
            assertEquals(1, guest.messages.size());
        } finally {
            // Put back in case the refused command did change the flag.
            OreVeinConverter.AUTO_CONVERT = true;
        }
        // The server's own source stack has no player, and both subcommands answer it with the
        // players-only message.
        for (String sub : List.of("scan", "regen")) {
            w.server.getCommands().performPrefixedCommand(w.server.createCommandSourceStack(), "tactileore " + sub);
        }
        String playersOnly = "Cette commande doit être exécutée par un joueur.";
        // Two console messages arrive, one per subcommand, in order.
        assertEquals(List.of(playersOnly, playersOnly), w.server.consoleMessages.stream().map(Component::getString).toList());
    }
}
