package net.jaltator.ore.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Réglages du mod.
 */
public final class TactileOreConfig {

    public static final ModConfigSpec SPEC;

    /**
     * Remplace les textures d'ITEM des minerais (vanilla + mods) par les
     * icônes 3D Tactile générées.
     *
     * <p>OFF par défaut : l'item reste le drop vanilla.
     */
    public static final ModConfigSpec.BooleanValue REPLACE_ORE_TEXTURES;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        REPLACE_ORE_TEXTURES = b.comment(
                    "Remplace les textures d'items des minerais (vanilla + mods) par les icônes 3D Tactile générées.",
                    "OFF par défaut : l'item reste le drop vanilla. Activer génère les icônes (une fois, mises en cache)",
                    "puis recharge les ressources pour les appliquer.")
            .define("replaceOreDropTextures", false);
        SPEC = b.build();
    }

    private TactileOreConfig() {}

    /** {@code true} si la config est chargée et que l'option est activée. */
    public static boolean replaceOreTextures() {
        // A value must not be read before the spec is loaded, so until then the option counts as
        // off.
        return SPEC.isLoaded() && REPLACE_ORE_TEXTURES.get();
    }
}
