package net.jaltator.ore.vein;

/**
 * Paramètres ajustables du générateur de gisements (cœurs mixtes, fusion, culling,
 * tentacules). Champs statiques mutables, lus à l'exécution.
 */
public final class OreGen {
    /**
     * Fields are read at each use, so a change applies from the next fusion or link pass. Chance
     * fields are compared with nextInt(100): 0 never triggers and 100 always does.
     */
    private OreGen() {
    }

    /** Rayon du blob des cœurs mixtes. */
    public static int coeurRadius = 2;
    /** Espacement minimal entre deux cœurs mixtes, en blocs. */
    public static int coeurSpacing = 50;
    /** Cellules minimales pour qu'un cœur reste viable. */
    public static int coeurMinCells = 15;
    /** Portée vers la surface d'un cœur mixte, en couches. */
    public static int coeurSurfaceReach = 4;
    /** Rayon de fusion : les petits gisements voisins dans ce rayon forment un groupe. */
    public static int fuseRadius = 40;
    /** Ce nombre de petits gisements proches rend un groupe éligible à un CŒUR mixte. */
    public static int fuseMinClusters = 10;
    /** % de chance qu'un groupe éligible devienne un cœur mixte. Les autres restent des petits. */
    public static int fuseChancePct = 15;
    /** % de chance qu'un PETIT non-rare soit gardé (les autres disparaissent). */
    public static int petitKeepPct = 15;
    /** Seuil de densité séparant les types rares (toujours gardés) des autres au CULLING. */
    public static int cullDensityThreshold = 8;

    /** Portée max d'une tentacule entre deux cœurs, en blocs. */
    public static int tentacleReach = 64;
    /** Maximum de tentacules partant de chaque cœur mixte. */
    public static int maxTentacles = 6;
    /** 0 = tentacule en ligne d'un bloc ; >0 = cylindre épais (rayon). */
    public static int tentacleThickness = 0;
    /** Amplitude latérale de la courbe de tentacule, en blocs. */
    public static int tentacleWobble = 5;
    /** Dispersion du mélange le long d'une tentacule, 0-100. 100 = pleine dispersion ;
     *  plus bas = zones pures du cœur A puis B. */
    public static int tentacleBlendPct = 100;
    /** % de chance qu'un cœur mixte pousse une tentacule pendante dans une direction au hasard. */
    public static int danglingChancePct = 25;
    /** Longueur d'une tentacule pendante, en blocs. */
    public static int danglingLength = 25;
}
