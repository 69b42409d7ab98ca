/*
 * Tests, against the shared client of ClientTestHost, how generated item icons are reused or
 * rebuilt and how OrePalette turns an item's model and texture into colours. The icon test flips
 * REPLACE_ORE_TEXTURES and ticks the client between steps, then checks which pack serves
 * raw_iron's texture and how wide the icon file on disk is. The palette tests write models and
 * textures into the client's resource folder and ask OrePalette about a fresh OreType made by
 * dropping.
 */
package net.jaltator.ore.client;

import static net.jaltator.ore.client.ClientTestHost.MC;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.jaltator.ore.TestWorld;
import net.jaltator.ore.client.icon.OreIconPack;
import net.jaltator.ore.client.procedural.OrePalette;
import net.jaltator.ore.config.TactileOreConfig;
import net.jaltator.ore.type.OreCategory;
import net.jaltator.ore.type.OreType;

import org.junit.jupiter.api.Test;

/** The rules the icons and the palette rest on: the manifest decides reuse, and what is found decides the colours. */
class IconPaletteRulesTest {

    /**
     * Pack id that serves raw_iron's texture while the generated icons are in use, compared
     * against ClientTestHost.source.
     */
    private static final String GENERATED = "tactileore/generated_icons";
    private static final Identifier RAW_IRON = Identifier.parse("minecraft:textures/item/raw_iron.png");
    /**
     * Source of dropping's ids: incrementAndGet starts at 1 and never repeats within the JVM, so
     * each call names a new type.
     */
    private static final AtomicInteger IDS = new AtomicInteger();

    /** A type of its own (palettes are cached by type id) dropping the item. */
    static OreType dropping(Item item) {
        return new OreType(Identifier.parse("tactiletest:palette_" + IDS.incrementAndGet()), item, OreCategory.RAW, null);
    }

    /**
     * The icon test tells a kept file (two pixels wide) from a regenerated one (sixteen) by this
     * width; try-with-resources closes both the stream and the image.
     */
    static int width(Path png) throws IOException {
        try (InputStream in = Files.newInputStream(png); NativeImage img = NativeImage.read(in)) {
            return img.getWidth();
        }
    }

    @Test
    void aValidIconSetIsReusedAndAStaleOneRegenerated() throws IOException {
        TestWorld.start(); // the ore types
        Path icons = ClientTestHost.GAME_DIR.resolve("tactileore-icons");
        Path manifest = icons.resolve("manifest.txt");
        Path png = icons.resolve("assets/minecraft/textures/item/raw_iron.png");
        Path gone = icons.resolve("assets/minecraft/textures/item/gone.png");
        // Emptying the icon folder first means only the files written below decide reuse.
        ClientTestHost.deleteTree(icons);
        ClientTestHost.writeItemModel("raw_iron", "item/raw_iron");
        ClientTestHost.writeTexture("item/raw_iron", 0xFFB08060, 0xFFD8AF93);
        ClientTestHost.writePng(png, 0xFF000000, 0xFF000000); // no baked icon: two pixels wide
        // A manifest holding the current key marks the set as valid, so the two-pixel file should
        // be kept as it is.
        Files.writeString(manifest, OreIconPack.currentKey() + "\n");
        MC.tick(); // the option is seen off first
        // The option is set only after a tick with it off, so the client meets it as a change from
        // off to on.
        TactileOreConfig.REPLACE_ORE_TEXTURES.set(true);
        try {
            MC.tick();
            MC.tick();
            assertEquals(GENERATED, ClientTestHost.source(RAW_IRON));
            assertEquals(2, width(png)); // reused as it is

            TactileOreConfig.REPLACE_ORE_TEXTURES.set(false);
            MC.tick();
            MC.tick();
            // A manifest that no longer matches the current key, plus a stray gone.png, make the
            // set stale: raw_iron must come back sixteen pixels wide, the stray file must be
            // deleted and the key rewritten.
            Files.writeString(manifest, "stale");
            ClientTestHost.writePng(gone, 0xFF000000);
            TactileOreConfig.REPLACE_ORE_TEXTURES.set(true);
            // Regeneration may take several ticks, so this polls for up to 20 ticks instead of
            // relying on a fixed count.
            for (int i = 0; i < 20 && !GENERATED.equals(ClientTestHost.source(RAW_IRON)); i++) MC.tick();
            assertEquals(GENERATED, ClientTestHost.source(RAW_IRON));
            assertEquals(16, width(png));
            assertFalse(Files.exists(gone));
            assertEquals(OreIconPack.currentKey(), Files.readString(manifest));
        } finally {
            TactileOreConfig.REPLACE_ORE_TEXTURES.set(false);
            MC.tick();
            MC.tick();
        }
    }

    /**
     * Writes a model JSON under assets/minecraft/models of the client's resource folder, e.g.
     * "block/rules_a1".
     */
    static void model(String path, String json) {
        ClientTestHost.writeResource("assets/minecraft/models/" + path + ".json", json);
    }

    @Test
    void theTextureIsFoundThroughUpToFourParents() {
        // raw_copper: the item model, then four parents; "#" references name no file and are passed over.
        model("item/raw_copper", "{\"parent\":\"minecraft:block/rules_a1\"}");
        model("block/rules_a1", "{\"parent\":\"minecraft:block/rules_a2\",\"textures\":{\"particle\":\"#all\"}}");
        model("block/rules_a2", "{\"parent\":\"minecraft:block/rules_a3\"}");
        model("block/rules_a3", "{\"parent\":\"minecraft:block/rules_a4\"}");
        // The textures sit only in the deepest model, four parents below the item model; of its
        // two entries, the expected id is the all texture.
        model("block/rules_a4", "{\"textures\":{\"side\":\"minecraft:block/rules_side\",\"all\":\"minecraft:block/rules_all\"}}");
        assertEquals(Identifier.parse("minecraft:block/rules_all"), OrePalette.itemTextureId(dropping(Items.RAW_COPPER)));
        // diamond: one parent more, too deep.
        model("item/diamond", "{\"parent\":\"minecraft:block/rules_b\"}");
        // rules_b puts one more model above rules_a1, so the textures sit five parents deep and
        // itemTextureId returns null.
        model("block/rules_b", "{\"parent\":\"minecraft:block/rules_a1\"}");
        assertNull(OrePalette.itemTextureId(dropping(Items.DIAMOND)));
    }

    @Test
    void paletteAndTonesFallBackWhenNoPixelIsRead() {
        ClientTestHost.writeItemModel("lapis_lazuli", "item/rules_missing"); // no such texture
        ClientTestHost.writeItemModel("quartz", "item/rules_clear");
        ClientTestHost.writeTexture("item/rules_clear", 0x00FFFFFF, 0x1FFF0000); // nothing opaque
        // The defaults for a null type are what every failed lookup below must equal.
        int[] palette = OrePalette.forType(null), tones = OrePalette.tones(null);
        for (Item drop : List.of(Items.EMERALD, Items.LAPIS_LAZULI, Items.QUARTZ)) { // emerald: no model
            OreType type = dropping(drop);
            assertArrayEquals(palette, OrePalette.forType(type), drop::toString);
            assertArrayEquals(tones, OrePalette.tones(type), drop::toString);
        }
        // Emerald has no model, so even the texture id is null, unlike lapis and quartz, whose
        // models name textures that give no usable pixels.
        assertNull(OrePalette.itemTextureId(dropping(Items.EMERALD)));
    }

    @Test
    void aFlatTextureStillGetsThreeTonesAndNoShadeDarkerThanTheFloor() {
        ClientTestHost.writeItemModel("redstone", "item/rules_grey");
        // Three equal pixels of 128 leave no spread; the expected tones are 79, 128 and 192 per
        // channel.
        ClientTestHost.writeTexture("item/rules_grey", 0xFF808080, 0xFF808080, 0xFF808080);
        // Too little contrast: shadow and highlight come from the middle tone.
        assertArrayEquals(new int[] {0x4F4F4F, 0x808080, 0xC0C0C0}, OrePalette.tones(dropping(Items.REDSTONE)));
        ClientTestHost.writeItemModel("coal", "item/rules_black");
        ClientTestHost.writeTexture("item/rules_black", 0xFF000000, 0xFF000000);
        // Black has no hue to lift: every shade becomes the floor grey (luminance 34).
        for (int shade : OrePalette.forType(dropping(Items.COAL))) assertEquals(0x222222, shade);
    }
}
