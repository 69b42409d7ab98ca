package net.jaltator.ore.client.icon;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.flag.FeatureFlagSet;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.jaltator.ore.TactileOre;
import net.jaltator.ore.client.procedural.OrePalette;
import net.jaltator.ore.config.TactileOreConfig;
import net.jaltator.ore.type.OreType;
import net.jaltator.ore.type.OreTypes;

/**
 * Génère <b>en jeu</b> les icônes de minerais et les empile en haute priorité comme pack de
 * ressources, sans redémarrage.
 *
 * <p>Activé/désactivé à chaud via {@code TactileOreConfig.replaceOreTextures()}. Les icônes sont
 * écrites dans {@code tactileore-icons/} avec un <b>manifest</b> (empreinte de l'ensemble des
 * minerais + versions des mods fournisseurs) qui permet de reconnaître un jeu déjà généré. On force
 * ensuite un <b>reload</b> ({@code reloadResourcePacks}) pour que le pack soit pris en compte.
 * Décocher : recharge sans le pack, les icônes d'origine reviennent. Les minerais dont aucune
 * texture d'item n'est trouvée sont ignorés.
 */
public final class OreIconOverride {

    /** Résolution des icônes, en pixels. */
    private static final int ICON_SIZE = 16;
    /** Nombre d'icônes lancées par tick (étale le travail). */
    private static final int PER_TICK = 2;

    private OreIconOverride() {}

    /** Empreinte de l'état courant (minerais + versions des mods), mise en cache. */
    private static String cachedKey;

    /**
     * Computed once and never reset, so ore or mod-version changes made during a session only take
     * effect after a restart.
     */
    private static String key() {
        if (cachedKey == null) cachedKey = OreIconPack.currentKey();
        return cachedKey;
    }

    // --- Enregistrement du dossier comme pack (haute priorité, jamais « forcé » : désactivable) ---

    public static void registerSource(AddPackFindersEvent event) {
        // Only client resource packs get the icon folder; data pack scans add nothing.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
        // This check runs when the repository scans its sources, so each reload adds or drops the
        // pack according to the current toggle and manifest.
        event.addRepositorySource(consumer -> {
            // Le pack n'est ajouté que si la checkbox est cochée ET qu'un jeu valide existe :
            if (TactileOreConfig.replaceOreTextures() && OreIconPack.isValid(key())) {
                var loc = new PackLocationInfo(
                        "tactileore/generated_icons",
                        Component.literal("Tactile: Ore — icônes générées"),
                        PackSource.BUILT_IN,
                        Optional.empty());

                Pack.ResourcesSupplier supplier =
                        new PathPackResources.PathResourcesSupplier(OreIconPack.root());

                var meta = new Pack.Metadata(
                        Component.literal("Tactile: Ore generated ore icons"),
                        PackCompatibility.COMPATIBLE,
                        FeatureFlagSet.of(),
                        List.of(),
                        false);

                // Position.TOP puts the pack above the others, so its PNGs override the original
                // item textures with the same paths.
                Pack pack = new Pack(loc, supplier, meta,
                        new PackSelectionConfig(true, Pack.Position.TOP, false));
                consumer.accept(pack);
            }
        });
    }

    // --- Génération à chaud + reload -------------------------------------------------------

    private static boolean toggleInitialized = false;
    private static boolean lastToggle = false;
    private static boolean generating = false;     // un jeu est en cours de génération
    private static boolean pendingReload = false;  // un reloadResourcePacks est à faire au prochain tick client
    private static String genKey;                  // empreinte embarquée dans le manifest du jeu en cours
    private static boolean writeFailed = false;    // une icône n'a pu être écrite : pas de manifest

    private static final ArrayDeque<OreType> QUEUE = new ArrayDeque<>();
    private static int inFlight = 0; // icônes lancées dont le rappel n'est pas encore revenu

    /** Appelé à chaque tick CLIENT : déclenche la (ré)génération et draine progressivement. */
    public static void clientTick() {
        // Un reload demandé est exécuté en début de tick ; rien d'autre n'est fait ce tick-là.
        if (pendingReload) {
            // Cleared before the call so each request yields exactly one reload. Returning early
            // skips toggle polling and draining for this tick.
            pendingReload = false;
            Minecraft.getInstance().reloadResourcePacks();
            return;
        }

        boolean toggle = TactileOreConfig.replaceOreTextures();
        // The first tick only records the toggle state. The pack was already offered at startup,
        // so no reload is needed unless a generation is started.
        if (!toggleInitialized) {
            toggleInitialized = true;
            lastToggle = toggle;
            // Au premier tick : si la fonctionnalité est active mais qu'aucun jeu d'icônes valide
            // n'existe (jamais généré, ou minerais/mods changés), on le génère.
            if (toggle && !OreIconPack.isValid(key())) beginGeneration();
        } else if (toggle != lastToggle) {
            lastToggle = toggle;
            onToggleChanged(toggle);
        }
        drain();
    }

    /**
     * Appelé une seule fois par changement d'état de la checkbox :
     * <ul>
     *   <li>{@code toggle == true} + jeu valide → simple reload pour ajouter le pack.</li>
     *   <li>{@code toggle == true} + absent/périmé → génération (qui recharge à la fin).</li>
     *   <li>{@code toggle == false} → reload pour retirer le pack ; les PNG restent sur le disque.</li>
     * </ul>
     */
    private static void onToggleChanged(boolean toggle) {
        if (toggle) {
            if (OreIconPack.isValid(key())) {
                pendingReload = true; // jeu déjà valide : il suffit de recharger
            } else {
                beginGeneration();
            }
        } else {
            pendingReload = true; // retire le dossier du pool ; les PNG restent sur le disque
        }
    }

    /** Lance la génération en jeu (file d'attente + empreinte du jeu cible). */
    private static void beginGeneration() {
        // Repeated toggles during a generation do not restart it, and genKey keeps the key taken
        // by the first call.
        if (generating) return;
        generating = true;
        genKey = key();
        writeFailed = false;
        // The manifest is deleted before any icon is written. An interrupted generation therefore
        // leaves no valid manifest and is redone later.
        OreIconPack.clear();
        QUEUE.clear();
        QUEUE.addAll(OreTypes.all());
        inFlight = 0;
        TactileOre.LOGGER.info("Tactile: Ore — génération de {} icône(s) de minerai…", QUEUE.size());
        // With no ore types there are no callbacks, so finish is called here and writes a manifest
        // for the empty set.
        if (QUEUE.isEmpty()) finish();
    }

    /**
     * Lance au plus {@code PER_TICK} cuissons d'icônes par tick. Chaque icône est écrite sur disque
     * dans son rappel ; {@link #inFlight} compte celles encore en cours, et {@link #finish()} n'est
     * appelé qu'une fois la file vide et toutes les icônes revenues.
     */
    private static void drain() {
        if (!generating) return;
        for (int i = 0; i < PER_TICK && !QUEUE.isEmpty(); i++) {
            OreType type = QUEUE.poll();
            Identifier texId = OrePalette.itemTextureId(type);
            // Types with no texture are dropped without touching inFlight, so no callback is
            // expected for them.
            if (texId == null) continue;
            // Counted before the bake so a callback that fires early, even inside the call, cannot
            // bring the count to zero while this icon is still pending.
            inFlight++;

            OreIconBaker.bakeFinalIcon(type, ICON_SIZE, icon -> {
                if (icon != null) {
                    try {
                        OreIconPack.writeAsset(texId, icon);
                    } catch (Exception e) {
                        TactileOre.LOGGER.warn("Tactile: Ore — échec d'écriture de l'icône {}", texId, e);
                        writeFailed = true;
                    } finally {
                        // The callback owns the baked image and must close it whether or not the
                        // write succeeded.
                        icon.close();
                    }
                }
                inFlight--;
                // Termine si plus rien n'est en attente ni en cours.
                if (generating && QUEUE.isEmpty() && inFlight == 0) {
                    finish();
                }
            });
        }
        // Les derniers minerais sans texture ne déclenchent aucun rappel : on termine ici.
        if (generating && QUEUE.isEmpty() && inFlight == 0) {
            finish();
        }
    }

    /** Toutes les icônes sont écrites : on valide le jeu (manifest) puis on demande un reload. */
    private static void finish() {
        // A failed icon or manifest write is only logged and leaves no manifest. The reload still
        // happens, but isValid fails, so the pack is not added and the set is made again later.
        if (!writeFailed) try { OreIconPack.writeManifest(genKey); }
        catch (Exception e) { TactileOre.LOGGER.warn("Tactile: Ore — échec d'écriture du manifest d'icônes", e); }
        generating = false;
        // Le reload est exécuté au prochain tick client.
        pendingReload = true;
        TactileOre.LOGGER.info("Tactile: Ore — icônes générées, rechargement des ressources.");
    }
}
