package net.jaltator.ore.client.icon;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.ModList;
import net.jaltator.ore.TactileOre;
import net.jaltator.ore.type.OreType;
import net.jaltator.ore.type.OreTypes;

/**
 * Gestion du dossier-pack des icônes de minerai et de son <b>manifest</b>.
 *
 * <p>Le dossier {@code tactileore-icons/} du répertoire de jeu reçoit les icônes générées EN JEU
 * (voir {@link OreIconOverride}). Le {@code manifest.txt} porte l'<b>empreinte</b> du jeu de minerais
 * + versions des mods fournisseurs : si elle correspond au jeu actuel, les icônes sont réutilisées
 * telles quelles (aucune régénération). Supprimer le dossier (ou le seul manifest) force une
 * régénération complète.
 */
public final class OreIconPack {

    private OreIconPack() {}

    /** {@code <gameDirectory>/tactileore-icons/} */
    public static Path root() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("tactileore-icons");
    }

    private static Path manifest() {
        return root().resolve("manifest.txt");
    }

    /** {@code true} si un jeu a déjà été généré (un manifest existe). */
    public static boolean isGenerated() {
        return Files.exists(manifest());
    }

    /** {@code true} si le manifest existant correspond exactement à {@code key} (jeu inchangé). */
    public static boolean isValid(String key) {
        try {
            // The key is written without a newline. trim also lets a manifest with trailing
            // whitespace still match.
            return Files.exists(manifest())
                    && Files.readString(manifest(), StandardCharsets.UTF_8).trim().equals(key);
        } catch (IOException e) {
            // An unreadable manifest counts as invalid, which triggers a full regeneration.
            return false;
        }
    }

    /** Écrit une icône à son emplacement {@code assets/<ns>/textures/<path>.png}. */
    public static void writeAsset(Identifier texId, NativeImage img) throws IOException {
        // This mirrors how a resource pack resolves textures: minecraft:item/raw_iron becomes
        // assets/minecraft/textures/item/raw_iron.png.
        Path p = root().resolve("assets")
                .resolve(texId.getNamespace())
                .resolve("textures")
                .resolve(texId.getPath() + ".png");
        Files.createDirectories(p.getParent());
        img.writeToFile(p);
    }

    /** Écrit le manifest (empreinte du jeu de minerais) en fin de génération. */
    public static void writeManifest(String key) throws IOException {
        Files.createDirectories(root());
        Files.writeString(manifest(), key, StandardCharsets.UTF_8);
    }

    /** Vide le sous-dossier {@code assets/} et supprime le manifest ; le dossier racine est conservé. */
    public static void clear() {
        deleteRecursive(root().resolve("assets"));
        try { Files.deleteIfExists(manifest()); } catch (IOException e) {
            TactileOre.LOGGER.warn("Tactile: Ore — impossible d'effacer le manifest d'icônes", e);
        }
    }

    private static void deleteRecursive(Path dir) {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts children before their parent directory, so each directory is
            // empty when it is deleted.
            walk.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        // Per-file failures are ignored, so the remaining files stay on disk.
                        try { Files.deleteIfExists(p); } catch (IOException ignored) { }
                    });
        } catch (IOException e) {
            TactileOre.LOGGER.warn("Tactile: Ore — nettoyage du pack d'icônes incomplet", e);
        }
    }

    /**
     * Empreinte du jeu de minerais : la liste triée des ids + les <b>versions des mods
     * fournisseurs</b>. Ajouter ou retirer un minerai, ou changer la version d'un mod
     * fournisseur, invalide le jeu d'icônes.
     */
    public static String currentKey() {
        // Les resourcepacks n'entrent pas dans l'empreinte.
        var sb = new StringBuilder();
        // Sorted sets make the key independent of registration order and ignore duplicate ids.
        var ids = new TreeSet<String>();
        var namespaces = new TreeSet<String>();
        for (OreType t : OreTypes.all()) {
            ids.add(t.id().toString());
            namespaces.add(t.id().getNamespace());
        }
        for (String id : ids) sb.append(id).append('\n');
        for (String ns : namespaces) sb.append(ns).append('=').append(modVersion(ns)).append('\n');
        // The format is "<hex of hashCode>-<id count>", for example "…-12" for 12 ores. A negative
        // hash prints as 8 unsigned hex digits.
        return Integer.toHexString(sb.toString().hashCode()) + "-" + ids.size();
    }

    /** Version du mod portant {@code namespace}, ou {@code ?}. */
    private static String modVersion(String namespace) {
        // A namespace with no matching mod contributes "?" to the key.
        return ModList.get().getModContainerById(namespace)
                .map(c -> c.getModInfo().getVersion().toString())
                .orElse("?");
    }

    /** Nombre de types de minerais connus. */
    public static int typeCount() {
        return OreTypes.all().size();
    }
}
