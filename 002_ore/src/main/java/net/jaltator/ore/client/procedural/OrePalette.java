package net.jaltator.ore.client.procedural;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.ARGB;
import net.minecraft.world.item.Item;
import net.jaltator.ore.type.OreType;

/**
 * Couleurs procédurales d'un minerai, déduites de la texture de son item de drop.
 *
 * <ul>
 *   <li>{@link #forType} : palette de {@code PALETTE_SIZE} nuances (ombre → reflet) construite
 *       autour de la couleur moyenne (saturée) de la texture.</li>
 *   <li>{@link #tones} : trois couleurs {@code [ombre, normal, reflet]}, moyennes des tiers sombre,
 *       central et clair des pixels triés par luminance.</li>
 * </ul>
 */
public final class OrePalette {

    private OrePalette() {}

    /** Nombre de nuances de la palette (ombre → reflet). */
    private static final int PALETTE_SIZE = 6;

    /** Luminance minimale garantie pour une nuance (sur 255). */
    private static final int MIN_LUM = 34;

    /** Palette de secours (RGB) si aucune couleur n'a pu être tirée de la texture. */
    private static final int[] FALLBACK = {
            0x2A2A2E, 0x35353A, 0x404046, 0x4B4B52, 0x57575F, 0x63636C
    };

    private static final Map<Identifier, int[]> CACHE = new ConcurrentHashMap<>();

    // --- Trois tons (ombre / normal / reflet) tirés de la texture d'item ---

    /** Cache des trois tons par minerai. */
    private static final Map<Identifier, int[]> TONE_CACHE = new ConcurrentHashMap<>();

    /** Tons de secours. */
    private static final int[] TONE_FALLBACK = { 0x2A2A2E, 0x45454C, 0x66666F }; // ombre / normal / reflet

    /** Écart de luminance minimal entre ombre et reflet, en dessous duquel les tons sont recalculés. */
    private static final int MIN_TONE_CONTRAST = 22;

    public static int[] forType(OreType type) {
        // The shared FALLBACK array and the cached arrays are returned without copying, so callers
        // must not modify them.
        if (type == null) return FALLBACK;
        // Keyed by ore id and never cleared. Palettes keep the colours read the first time, even
        // after a resource reload.
        return CACHE.computeIfAbsent(type.id(), k -> build(type.dropItem()));
    }

    /**
     * Trois couleurs {@code [ombre, normal, reflet]} du minerai, mises en cache. Renvoie une copie
     * des tons de secours si {@code type} est {@code null}.
     */
    public static int[] tones(OreType type) {
        if (type == null) return TONE_FALLBACK.clone();
        return TONE_CACHE.computeIfAbsent(type.id(), k -> buildTones(type.dropItem()));
    }

    /** Calcule les trois tons à partir de la texture de l'item. */
    private static int[] buildTones(Item item) {
        Identifier tex = resolveItemTexture(item);
        if (tex == null) return TONE_FALLBACK.clone();
        Identifier png = Identifier.fromNamespaceAndPath(tex.getNamespace(), "textures/" + tex.getPath() + ".png");
        return extractTones(png);
    }

    /**
     * Lit la texture, trie ses pixels opaques par luminance et moyenne le tiers sombre (ombre), le
     * tiers central (normal) et le tiers clair (reflet), chacun légèrement saturé. Si le contraste
     * ombre/reflet est trop faible, ombre et reflet sont dérivés du ton normal.
     */
    private static int[] extractTones(Identifier texture) {
        Minecraft mc = Minecraft.getInstance();
        try {
            Optional<Resource> res = mc.getResourceManager().getResource(texture);
            if (res.isEmpty()) return TONE_FALLBACK.clone();
            try (InputStream is = res.get().open();
                 NativeImage img = NativeImage.read(is)) {
                int n = img.getWidth() * img.getHeight();
                // Luminance sits in bits 32 and above and RGB in the low 24 bits. Sorting the
                // longs therefore orders pixels by luminance, with RGB breaking ties.
                long[] packed = new long[n]; // luminance dans les bits hauts | 24 bits couleur
                int count = 0;
                for (int y = 0; y < img.getHeight(); y++) {
                    for (int x = 0; x < img.getWidth(); x++) {
                        int c = img.getPixel(x, y);
                        // Pixels with alpha below 32 are treated as transparent and ignored.
                        if (ARGB.alpha(c) < 32) continue;
                        int r = ARGB.red(c), g = ARGB.green(c), b = ARGB.blue(c);
                        // The Rec.709 weights sum to 1, so lum stays within 0 to 255.
                        int lum = (int) (0.2126f * r + 0.7152f * g + 0.0722f * b);
                        packed[count++] = ((long) lum << 32) | ((r << 16) | (g << 8) | b);
                    }
                }
                if (count == 0) return TONE_FALLBACK.clone();
                Arrays.sort(packed, 0, count); // tri croissant par luminance

                // Example: with count = 10, third = 3, so shadow uses [0,3), normal [3,6) and
                // highlight [7,10), and pixel 6 is unused. The floor of 1 keeps the shadow and
                // highlight ranges non-empty when there are 1 or 2 pixels.
                int third = Math.max(1, count / 3);
                int ombre  = meanRange(packed, 0, third);
                int normal = meanRange(packed, count / 3, 2 * count / 3);
                int reflet = meanRange(packed, count - third, count);

                ombre  = saturate(ombre,  1.2f);
                normal = saturate(normal, 1.25f);
                reflet = saturate(reflet, 1.15f);

                // Texture trop uniforme : ombre et reflet dérivés du ton normal.
                if (lum(reflet) - lum(ombre) < MIN_TONE_CONTRAST) {
                    // Example: normal 0x808080 gives shadow 0x4F4F4F (128 × 0.62 ≈ 79) and
                    // highlight 0xC0C0C0 (128 + 127 × 0.5 ≈ 192).
                    ombre  = shade(normal, 0.62f);
                    reflet = lighten(normal, 0.50f);
                }
                // Only the shadow is raised to MIN_LUM. Normal and highlight are returned as
                // computed.
                return new int[] { liftDark(ombre, MIN_LUM), normal, reflet };
            }
        } catch (Exception e) {
            return TONE_FALLBACK.clone();
        }
    }

    /** Couleur moyenne (RGB 24 bits) des pixels packés sur l'intervalle [from, to). */
    private static int meanRange(long[] packed, int from, int to) {
        // An empty range returns the single pixel at from, clamped to the end of the array. With
        // count = 1, normal's range [0,0) returns pixel 0.
        if (to <= from) return (int) (packed[Math.min(from, packed.length - 1)] & 0xFFFFFF);
        long sr = 0, sg = 0, sb = 0;
        for (int i = from; i < to; i++) {
            int rgb = (int) (packed[i] & 0xFFFFFF);
            sr += (rgb >> 16) & 0xFF;
            sg += (rgb >> 8) & 0xFF;
            sb += rgb & 0xFF;
        }
        int n = to - from;
        // Each channel mean is truncated by integer division.
        return (int) ((sr / n) << 16 | (sg / n) << 8 | (sb / n));
    }

    /** Luminance Rec.709 d'une couleur RGB (0-255). */
    private static int lum(int rgb) {
        return (int) (0.2126f * ((rgb >> 16) & 0xFF) + 0.7152f * ((rgb >> 8) & 0xFF) + 0.0722f * (rgb & 0xFF));
    }

    /** Sature une couleur RGB d'un facteur {@code s}. */
    private static int saturate(int rgb, float s) {
        return saturate((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, s);
    }

    /** Assombrit une couleur RGB par un coefficient {@code f}. */
    private static int shade(int rgb, float f) {
        int r = clampByte(Math.round(((rgb >> 16) & 0xFF) * f));
        int g = clampByte(Math.round(((rgb >> 8) & 0xFF) * f));
        int b = clampByte(Math.round((rgb & 0xFF) * f));
        return r << 16 | g << 8 | b;
    }

    /** Éclaircit une couleur RGB vers le blanc (0-1). */
    private static int lighten(int rgb, float amt) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // No clamp is needed as long as amt stays within 0 to 1. The only call uses 0.5.
        r = Math.round(r + (255 - r) * amt);
        g = Math.round(g + (255 - g) * amt);
        b = Math.round(b + (255 - b) * amt);
        return r << 16 | g << 8 | b;
    }

    private static int[] build(Item item) {
        Identifier tex = resolveItemTexture(item);
        int[] pal;
        if (tex == null) {
            pal = FALLBACK.clone();
        } else {
            Identifier png = Identifier.fromNamespaceAndPath(
                    tex.getNamespace(), "textures/" + tex.getPath() + ".png");
            pal = extractPalette(png, PALETTE_SIZE);
        }
        // Aucune nuance ne descend sous la luminance minimale.
        for (int i = 0; i < pal.length; i++) pal[i] = liftDark(pal[i], MIN_LUM);
        return pal;
    }

    /**
     * Identifiant de la texture de l'item de drop du minerai (tel que référencé par son modèle),
     * ou {@code null} si {@code type} est {@code null} ou qu'aucune texture n'est trouvée.
     */
    public static Identifier itemTextureId(OreType type) {
        return type == null ? null : resolveItemTexture(type.dropItem());
    }

    private static Identifier resolveItemTexture(Item item) {
        Identifier itemId = BuiltInRegistries.ITEM.getKey(item);
        // Part du modèle d'item {@code <ns>:item/<path>} et remonte les parents si besoin.
        return textureFromModel(Identifier.fromNamespaceAndPath(itemId.getNamespace(), "item/" + itemId.getPath()), 0);
    }

    /** Cherche une texture dans le modèle JSON, puis dans ses parents (4 niveaux de remontée au plus). */
    private static Identifier textureFromModel(Identifier modelRef, int depth) {
        // Depths 0 to 4 allow at most five models to be read. The limit also stops parent cycles.
        if (depth > 4) return null;
        Identifier jsonId = Identifier.fromNamespaceAndPath(
                modelRef.getNamespace(), "models/" + modelRef.getPath() + ".json");
        Minecraft mc = Minecraft.getInstance();
        try {
            Optional<Resource> res = mc.getResourceManager().getResource(jsonId);
            if (res.isEmpty()) return null;
            JsonObject obj;
            try (Reader reader = new InputStreamReader(res.get().open(), StandardCharsets.UTF_8)) {
                obj = JsonParser.parseReader(reader).getAsJsonObject();
            }
            if (obj.has("textures")) {
                JsonObject textures = obj.getAsJsonObject("textures");
                // 1) Modèle d'item : couche directe.
                if (textures.has("layer0")) return Identifier.parse(textures.get("layer0").getAsString());
                // 2) Modèle de bloc : clés usuelles, dans l'ordre de préférence.
                String[] pref = {"all", "side", "north", "south", "east", "west", "cross",
                        "texture", "particle", "end", "up", "top", "down", "bottom"};
                for (String key : pref) {
                    if (textures.has(key)) {
                        String v = textures.get(key).getAsString();
                        // Values starting with "#" name another texture variable, not a file, so
                        // they cannot be loaded directly.
                        if (!v.startsWith("#")) return Identifier.parse(v); // ignore les références « #variable »
                    }
                }
                // 3) Sinon, la première texture non référencée.
                for (Map.Entry<String, JsonElement> e : textures.entrySet()) {
                    String v = e.getValue().getAsString();
                    if (!v.startsWith("#")) return Identifier.parse(v);
                }
            }
            // The parent is followed only when this model yields no usable texture.
            if (obj.has("parent")) {
                return textureFromModel(Identifier.parse(obj.get("parent").getAsString()), depth + 1);
            }
        } catch (Exception e) {
            // Any read or JSON error yields null, so the ore gets no generated icon.
            return null;
        }
        return null;
    }

    /**
     * Extrait {@code k} nuances (ombre → reflet) d'une texture : moyenne des pixels opaques,
     * saturée, puis déclinée en rampe de luminosité.
     */
    private static int[] extractPalette(Identifier texture, int k) {
        Minecraft mc = Minecraft.getInstance();
        try {
            Optional<Resource> res = mc.getResourceManager().getResource(texture);
            if (res.isEmpty()) return FALLBACK.clone();
            try (InputStream is = res.get().open();
                 NativeImage img = NativeImage.read(is)) {
                long sr = 0, sg = 0, sb = 0;
                int count = 0;
                for (int y = 0; y < img.getHeight(); y++) {
                    for (int x = 0; x < img.getWidth(); x++) {
                        int c = img.getPixel(x, y);
                        if (ARGB.alpha(c) < 32) continue; // ignore les pixels (quasi) transparents
                        sr += ARGB.red(c);
                        sg += ARGB.green(c);
                        sb += ARGB.blue(c);
                        count++;
                    }
                }
                if (count == 0) return FALLBACK.clone();
                int base = saturate((int) (sr / count), (int) (sg / count), (int) (sb / count), 1.30f);
                return ramp(base, k);
            }
        } catch (Exception e) {
            return FALLBACK.clone();
        }
    }

    /** Rampe de {@code k} nuances autour de {@code base}, facteur de 0.55 à 1.35. */
    private static int[] ramp(int base, int k) {
        int[] pal = new int[k];
        for (int i = 0; i < k; i++) {
            // Example: for k = 6 the factors are 0.55, 0.71, 0.87, 1.03, 1.19 and 1.35. The k == 1
            // case avoids dividing by zero.
            float f = k == 1 ? 1.0f : 0.55f + 0.80f * i / (k - 1);
            int r = clampByte(Math.round(((base >> 16) & 0xFF) * f));
            int g = clampByte(Math.round(((base >> 8) & 0xFF) * f));
            int b = clampByte(Math.round((base & 0xFF) * f));
            pal[i] = (r << 16) | (g << 8) | b;
        }
        return pal;
    }

    private static int saturate(int r, int g, int b, float s) {
        // Each channel is pushed away from the luminance by factor s, so s > 1 raises saturation
        // while luminance stays roughly the same. Results are clamped to 0 to 255.
        float lum = 0.2126f * r + 0.7152f * g + 0.0722f * b;
        int rr = clampByte(Math.round(lum + (r - lum) * s));
        int gg = clampByte(Math.round(lum + (g - lum) * s));
        int bb = clampByte(Math.round(lum + (b - lum) * s));
        return (rr << 16) | (gg << 8) | bb;
    }

    private static int clampByte(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    /** Remonte une couleur RGB à la luminance {@code minLum} si elle est plus sombre. */
    private static int liftDark(int rgb, int minLum) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        int lum = (int) (0.2126 * r + 0.7152 * g + 0.0722 * b);
        if (lum >= minLum) return rgb;
        // Pure black has no hue to scale, so it becomes grey at minLum, and the division below
        // never sees zero.
        if (lum == 0) return minLum << 16 | minLum << 8 | minLum; // totalement noir : gris ≈ minLum
        // Example: (10,20,10) has lum 17, so k = 2 and the result is (20,40,20) with lum 34.
        float k = (float) minLum / lum;
        r = Math.min(255, Math.round(r * k));
        g = Math.min(255, Math.round(g * k));
        b = Math.min(255, Math.round(b * k));
        return r << 16 | g << 8 | b;
    }
}
