package net.jaltator.ore.client.procedural;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.jaltator.ore.type.OreCategory;
import net.jaltator.ore.type.OreType;
import net.jaltator.ore.vein.NodeShape;
import net.jaltator.ore.vein.OreBodyElements;
import net.jaltator.ore.vein.OreField;
import net.jaltator.ore.vein.ShapeParams;

/**
 * Géométrie procédurale du minerai : transforme la disposition des grains calculée par
 * {@link OreField} (la même que celle du serveur pour les budgets, le support et la collision) en
 * quads.
 *
 * <p>Chaque grain est un prisme effilé à {@link NodeShape#sides} côtés, de la largeur {@code w} à
 * la base jusqu'à {@code w·taper} en haut du fût, puis une pointe jusqu'à l'apex ; sa base est
 * fermée. Les rayons du pourtour sont rognés de {@link NodeShape#bumpPct} au plus (jamais élargis),
 * si bien que le rendu reste dans les capsules que visent le serveur et {@code OreMiningClient}.
 * Chaque face prend une nuance de {@link OrePalette#forType} selon son orientation.</p>
 */
public final class ProceduralOre {

    private ProceduralOre() {}

    /** Couche de rendu solide sur laquelle la géométrie personnalisée est soumise. */
    public static final RenderType SOLID_LAYER = RenderTypes.solidMovingBlock();

    /** Rayon d'un éclat de taille 1, en blocs. */
    private static final float SHARD_RADIUS = 0.15f;

    /** Pas angulaire du relief (angle d'or), pour que les bosses ne se répètent pas d'un côté à l'autre. */
    private static final float GOLDEN = 2.3999632f;

    /** Direction de la lumière qui choisit la nuance d'une face (normalisée). */
    private static final float LX = 0.3f, LY = 0.9f, LZ = 0.3f;
    private static final float LINV = (float) (1.0 / Math.sqrt(LX * LX + LY * LY + LZ * LZ));

    // --- Disposition (partagée avec le visé de OreMiningClient) ---

    /**
     * Segments des grains d'une cellule dont le morceau n'est pas retiré. Chaque tableau vaut
     * {@code {morceau, base x, y, z, apex x, y, z, w, w·taper, shaftH / (shaftH + tipH)}}, dans
     * l'espace où se trouve le centre de cellule ({@code ccx, ccy, ccz}).
     *
     * @param removed masque des morceaux retirés (bit k = morceau k)
     * @param type    type de minerai, {@code null} pour la forme RAW
     * @param outward direction des faces à l'air, ou {@code null}
     */
    public static List<float[]> fieldPartBounds(int bodySeed, int cell, float ccx, float ccy, float ccz,
                                                int budget, int role, int removed, OreType type, float[] outward) {
        OreField.CellField cf = field(OreBodyElements.cellSeed(bodySeed, cell), role, type, ccx, ccy, ccz, budget, outward);
        List<float[]> out = new ArrayList<>(cf.grains().length);
        for (int g = 0; g < cf.grains().length; g++) {
            int mo = cf.morceau()[g];
            if (isRemoved(removed, mo)) continue;
            OreField.Element e = cf.grains()[g];
            float[] b = e.base(), a = e.apex();
            float len = e.shaftH() + e.tipH();
            out.add(new float[]{mo, b[0], b[1], b[2], a[0], a[1], a[2],
                    e.w(), e.w() * e.taper(), len > 1e-6f ? e.shaftH() / len : 1f});
        }
        return out;
    }

    /**
     * Centre du morceau {@code morceau} de la cellule, d'après {@link OreField#morceauCentroid} ;
     * {@code null} si ce morceau n'a aucun grain.
     */
    public static float[] morceauCentroid(int bodySeed, int cell, float ccx, float ccy, float ccz, int m,
                                          int morceau, int role, OreType type, float[] outward) {
        OreField.CellField cf = field(OreBodyElements.cellSeed(bodySeed, cell), role, type, ccx, ccy, ccz, m, outward);
        return OreField.morceauCentroid(cf, morceau);
    }

    /**
     * Rayon englobant du morceau {@code morceauIndex} du champ construit depuis {@code cellSeed}
     * autour de l'origine ({@link OreField#morceauRadius}).
     */
    public static float morceauBoundingRadius(OreType type, int role, int cellSeed, int morceauCount,
                                              int morceauIndex, float[] outward) {
        OreField.CellField cf = field(cellSeed, role, type, 0f, 0f, 0f, morceauCount, outward);
        return (float) OreField.morceauRadius(cf, morceauIndex);
    }

    // --- Émission ---

    /**
     * Émet tous les grains de la cellule {@code cellIndex} dont le morceau n'est pas retiré dans
     * {@code removed}, centrée en ({@code ccx, ccy, ccz}) dans l'espace de {@code pose}.
     */
    public static void emitCellBaked(PoseStack.Pose pose, VertexConsumer vc, int bodySeed, int cellIndex,
                                     float ccx, float ccy, float ccz, int m, int removed, int role,
                                     OreType type, float[] outward, int light) {
        OreField.CellField cf = field(OreBodyElements.cellSeed(bodySeed, cellIndex), role, type, ccx, ccy, ccz, m, outward);
        NodeShape shape = shapeOf(type);
        int[] palette = OrePalette.forType(type);
        for (int g = 0; g < cf.grains().length; g++) {
            if (isRemoved(removed, cf.morceau()[g])) continue;
            emitGrain(pose, vc, cf.grains()[g], shape, palette, light, 0f, 0f, 0f, 1f);
        }
    }

    /**
     * Émet un morceau tombé : le champ construit depuis {@code cellSeed} autour de l'origine, dont
     * seuls les grains du morceau {@code morceauIndex} sont émis, déplacés pour que leur centre soit
     * à l'origine. N'émet rien si ce morceau n'a aucun grain.
     */
    public static void emitFallenMorceau(PoseStack.Pose pose, VertexConsumer vc, int light, OreType type, int role,
                                         int cellSeed, int morceauCount, int morceauIndex, float[] outward) {
        OreField.CellField cf = field(cellSeed, role, type, 0f, 0f, 0f, morceauCount, outward);
        emitCentred(pose, vc, cf, morceauIndex, type, light, 1f);
    }

    /**
     * Émet un éclat : un petit morceau unique construit depuis {@code shapeSeed}, centré sur
     * l'origine et ramené à un rayon de {@code SHARD_RADIUS · size} blocs.
     */
    public static void emitShard(PoseStack.Pose pose, VertexConsumer vc, OreType type, int light,
                                 long shapeSeed, float size, int role) {
        int seed = (int) (shapeSeed ^ (shapeSeed >>> 32));
        OreField.CellField cf = field(seed, role, type, 0f, 0f, 0f, 1, null);
        float radius = (float) OreField.morceauRadius(cf, 0);
        emitCentred(pose, vc, cf, 0, type, light, size * SHARD_RADIUS / Math.max(1e-3f, radius));
    }

    // --- Partagé ---

    /** Le champ d'une cellule : rôle, forme de la catégorie (RAW sans type) et graine de cellule. */
    private static OreField.CellField field(int cellSeed, int role, OreType type, float ccx, float ccy, float ccz,
                                            int count, float[] outward) {
        return OreField.build(ShapeParams.forRole(role), shapeOf(type), cellSeed, ccx, ccy, ccz, count, outward);
    }

    private static NodeShape shapeOf(OreType type) {
        return NodeShape.forCategory(type == null ? OreCategory.RAW : type.category());
    }

    /** Bits 0..31 seulement ; un morceau hors de cette plage n'est jamais retiré. */
    private static boolean isRemoved(int removed, int morceau) {
        return morceau >= 0 && morceau < 32 && (removed & (1 << morceau)) != 0;
    }

    /** Émet les grains du morceau {@code k}, centre du morceau ramené à l'origine puis mis à l'échelle. */
    private static void emitCentred(PoseStack.Pose pose, VertexConsumer vc, OreField.CellField cf, int k,
                                    OreType type, int light, float scale) {
        float[] c = OreField.morceauCentroid(cf, k);
        if (c == null) return;
        NodeShape shape = shapeOf(type);
        int[] palette = OrePalette.forType(type);
        for (int g = 0; g < cf.grains().length; g++) {
            if (cf.morceau()[g] != k) continue;
            emitGrain(pose, vc, cf.grains()[g], shape, palette, light, -c[0], -c[1], -c[2], scale);
        }
    }

    /**
     * Émet un grain : fût effilé à {@code sides} côtés, pointe jusqu'à l'apex (un simple couvercle
     * quand la pointe est nulle) et base fermée. Chaque point p devient {@code (p + shift) · scale}.
     */
    private static void emitGrain(PoseStack.Pose pose, VertexConsumer vc, OreField.Element e, NodeShape shape,
                                  int[] palette, int light, float sx, float sy, float sz, float scale) {
        int n = Math.max(3, shape.sides);
        float bump = OreField.clamp01(shape.bumpPct / 100f);
        float ax = e.ax(), ay = e.ay(), az = e.az();
        // Repère (u, v, a) direct : u ⟂ a, v = a × u, donc u × v = a et l'angle croît dans le sens
        // trigonométrique vu depuis l'apex, ce qui donne des faces tournées vers l'extérieur.
        float hx, hy, hz;
        if (Math.abs(ay) < 0.99f) { hx = 0f; hy = 1f; hz = 0f; } else { hx = 1f; hy = 0f; hz = 0f; }
        float ux = ay * hz - az * hy, uy = az * hx - ax * hz, uz = ax * hy - ay * hx;
        float ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= ul; uy /= ul; uz /= ul;
        float vx = ay * uz - az * uy, vy = az * ux - ax * uz, vz = ax * uy - ay * ux;

        // Points : [0, n) anneau de base, [n, 2n) anneau du haut du fût, 2n apex, 2n + 1 centre de base.
        float[] p = new float[(2 * n + 2) * 3];
        float bx = e.cx(), by = e.y0(), bz = e.cz();
        float wTop = e.w() * e.taper();
        for (int i = 0; i < n; i++) {
            double th = Math.PI * 2.0 * i / n;
            // Relief : chaque arête est rentrée de 0 à bumpPct % selon la phase du grain.
            float rough = 1f - bump * (0.5f + 0.5f * (float) Math.sin(e.phase() + GOLDEN * i));
            float cs = (float) Math.cos(th) * rough, sn = (float) Math.sin(th) * rough;
            float rx = ux * cs + vx * sn, ry = uy * cs + vy * sn, rz = uz * cs + vz * sn;
            put(p, i, bx + rx * e.w(), by + ry * e.w(), bz + rz * e.w(), sx, sy, sz, scale);
            put(p, n + i, bx + ax * e.shaftH() + rx * wTop, by + ay * e.shaftH() + ry * wTop,
                    bz + az * e.shaftH() + rz * wTop, sx, sy, sz, scale);
        }
        float[] apex = e.apex();
        put(p, 2 * n, apex[0], apex[1], apex[2], sx, sy, sz, scale);
        put(p, 2 * n + 1, bx, by, bz, sx, sy, sz, scale);

        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            quad(pose, vc, p, i, j, n + j, n + i, palette, light, ax, ay, az);          // flanc du fût
            quad(pose, vc, p, n + i, n + j, 2 * n, 2 * n, palette, light, ax, ay, az);  // pointe
            quad(pose, vc, p, 2 * n + 1, j, i, i, palette, light, -ax, -ay, -az);       // base
        }
    }

    private static void put(float[] p, int i, float x, float y, float z, float sx, float sy, float sz, float scale) {
        p[i * 3] = (x + sx) * scale;
        p[i * 3 + 1] = (y + sy) * scale;
        p[i * 3 + 2] = (z + sz) * scale;
    }

    /**
     * Un quad (sommets dans le sens trigonométrique vu de l'extérieur ; un triangle répète son
     * dernier sommet). La normale est le produit des diagonales, ou {@code (fx, fy, fz)} si la face
     * est dégénérée ; sa nuance suit son orientation par rapport à la lumière.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer vc, float[] p, int i0, int i1, int i2, int i3,
                             int[] palette, int light, float fx, float fy, float fz) {
        float d1x = p[i2 * 3] - p[i0 * 3], d1y = p[i2 * 3 + 1] - p[i0 * 3 + 1], d1z = p[i2 * 3 + 2] - p[i0 * 3 + 2];
        float d2x = p[i3 * 3] - p[i1 * 3], d2y = p[i3 * 3 + 1] - p[i1 * 3 + 1], d2z = p[i3 * 3 + 2] - p[i1 * 3 + 2];
        float nx = d1y * d2z - d1z * d2y, ny = d1z * d2x - d1x * d2z, nz = d1x * d2y - d1y * d2x;
        float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (nl < 1e-9f) { nx = fx; ny = fy; nz = fz; } else { nx /= nl; ny /= nl; nz /= nl; }
        // Éclairement de -1 (dos à la lumière) à 1 (face à elle), étalé sur les nuances sombre → clair.
        float lit = (nx * LX + ny * LY + nz * LZ) * LINV;
        int shade = Math.round((lit * 0.5f + 0.5f) * (palette.length - 1));
        int argb = 0xFF000000 | palette[Math.max(0, Math.min(palette.length - 1, shade))];
        vertex(pose, vc, p, i0, argb, light, nx, ny, nz);
        vertex(pose, vc, p, i1, argb, light, nx, ny, nz);
        vertex(pose, vc, p, i2, argb, light, nx, ny, nz);
        vertex(pose, vc, p, i3, argb, light, nx, ny, nz);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, float[] p, int k, int argb, int light,
                               float nx, float ny, float nz) {
        vc.addVertex(pose, p[k * 3], p[k * 3 + 1], p[k * 3 + 2])
                .setColor(argb).setUv(0f, 0f).setOverlay(0).setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}
