package net.jaltator.ore.client.icon;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.jaltator.ore.TactileOre;
import net.jaltator.ore.client.procedural.ProceduralOre;
import net.jaltator.ore.type.OreType;
import net.jaltator.ore.vein.OrePiece;

import org.joml.Matrix4fStack;

/**
 * Cuisson d'un <b>morceau unique</b> en icône inventaire (RGBA). Le morceau est
 * rendu dans une {@link TextureTarget} via l'émetteur du sol
 * ({@link ProceduralOre#emitFallenMorceau}, graine canonique du type), mis à
 * l'échelle d'après {@link ProceduralOre#morceauBoundingRadius}, vu à l'oblique.
 *
 * <p>Rendu sur le render thread, super-échantillonné {@link #SS}×, puis
 * {@code copyTextureToBuffer} ; à l'achèvement, la relecture retourne l'image
 * verticalement, la rogne à sa bbox opaque et la remet à l'échelle par
 * <b>moyenne pondérée par alpha</b> ({@link #resampleAlphaWeighted} — sans fuite
 * de la RGB du vide). Les ressources GPU sont libérées après la relecture.
 */
public final class OreIconBaker {

	private OreIconBaker() {}

	/** Facteur de super-échantillonnage du rendu avant réduction. */
	private static final int SS = 4;
	/** Côté de l'icône cuite (px). */
	private static final int OUT = 64;
	/** Diamètre du morceau dans le tampon super-échantillonné, ∈[0,1]. */
	private static final float RENDER_FILL = 0.72F;
	/** Fraction du carré de l'icône occupée par le bord long de la bbox opaque. */
	private static final float ICON_FILL = 0.9F;
	/** Seuil alpha (sur 255) de la bbox opaque : ignore l'anti-aliasing éparse du bord. */
	private static final int FIT_ALPHA_THRESHOLD = 24;
	/** Inclinaison en X de l'oblique. */
	private static final float CAM_PITCH = 30F;
	/** Rotation en Y de l'oblique. */
	private static final float CAM_YAW = -35F;
	/** Éclairage plein (l'aplat ne doit jamais être sombre). */
	private static final int LIGHT = 0x00F000F0;

	/**
	 * Paramètres du pass graphique, appliqué in-place sur l'icône finale après
	 * la remise à l'échelle :
	 * <ul>
	 *   <li>seuil alpha dur ({@link #GRAPHIC_ALPHA_CUT}) ;</li>
	 *   <li>amplification du contraste autour de la luminosité moyenne de la
	 *       silhouette ({@link #LOCAL_CONTRAST}) ;</li>
	 *   <li>luminosité post-contraste bornée puis quantifiée en
	 *       {@link #TONE_BANDS} paliers ;</li>
	 *   <li>légère désaturation vers la luminance ({@link #GRAPHIC_DESATURATE}) ;</li>
	 *   <li>contour de la silhouette assombri ({@link #OUTLINE_DARKEN}) puis UNE
	 *       marque claire sur le point intérieur le plus lumineux
	 *       ({@link #GLINT_LIGHTEN}).</li>
	 * </ul>
	 */
	private static final int GRAPHIC_ALPHA_CUT = 96;
	private static final float LOCAL_CONTRAST = 1.5F;
	/** Plage de luminosité post-contraste, étirée puis quantifiée en paliers. */
	private static final float GRAPHIC_TONE_FLOOR = 30F;
	private static final float GRAPHIC_TONE_CEIL = 245F;
	private static final int TONE_BANDS = 8;
	/** Part de désaturation vers la luminance BT.709. */
	private static final float GRAPHIC_DESATURATE = 0.12F;
	private static final float OUTLINE_DARKEN = 0.32F;
	private static final float GLINT_LIGHTEN = 0.55F;

	/**
	 * Cuit un morceau et le transmet en RGBA {@link #OUT}×{@link #OUT} brute.
	 * Doit être appelé sur le render thread.
	 *
	 * @param consumer image RGBA (à fermer par le consommateur), ou {@code null} en cas d'échec
	 */
	public static void bakeAsync(OreType type, Consumer<NativeImage> consumer) {
		// A null type is answered synchronously, before the render-thread assertion.
		if (type == null) {
			consumer.accept(null);
			return;
		}

		RenderSystem.assertOnRenderThread();
		// 64 × 4 = 256 px on each side.
		final int superSize = OUT * SS;
		TextureTarget target = new TextureTarget("tactile-icon", superSize, superSize, true);
		try {
			renderMorceau(target, type, superSize);
		} catch (Exception e) { // échec de rendu : pas d'icône, on le dit.
			TactileOre.LOGGER.warn("Tactile: Ore — échec du rendu d'icône pour {}", type.id(), e);
			// The readback buffer does not exist yet, so only the target needs freeing.
			target.destroyBuffers();
			consumer.accept(null);
			return;
		}

		GpuTexture color = target.getColorTexture();
		GpuDevice device = RenderSystem.getDevice();
		// For example, a 4-byte pixel format gives 256 × 256 × 4 = 262144 bytes.
		long bytes = (long) superSize * superSize * color.getFormat().pixelSize();
		GpuBuffer buffer = device.createBuffer(() -> "tactile icon readback", 9, bytes);
		CommandEncoder enc = device.createCommandEncoder();
		int stride = color.getFormat().pixelSize();
		// The callback runs later, when the copy completes. The target and buffer must survive
		// until then, so they are freed in its finally block, not here.
		enc.copyTextureToBuffer(color, buffer, 0L, () -> {
			NativeImage icon = null;
			try {
				try (GpuBuffer.MappedView view = enc.mapBuffer(buffer, true, false)) {
					// Super-échantillonné SS×, remonté en OUT avec retournement
					// vertical (la cible GL est bas-gauche-relatif).
					NativeImage superImg = new NativeImage(superSize, superSize, false);
					for (int y = 0; y < superSize; y++) {
						for (int x = 0; x < superSize; x++) {
							// Assumes tightly packed rows: each row is superSize × stride bytes
							// with no padding.
							int src = (x + y * superSize) * stride;
							int abgr = view.data().getInt(src);
							superImg.setPixelABGR(x, superSize - y - 1, abgr);
						}
					}
					icon = fitToIcon(superImg, OUT);
					superImg.close();
				}
			} catch (Exception readbackError) { // échec de relecture : pas d'icône, on le dit.
				TactileOre.LOGGER.warn("Tactile: Ore — échec de la relecture d'icône pour {}", type.id(), readbackError);
			} finally {
				buffer.close();
				target.destroyBuffers();
			}
			// Runs once per readback, with null when it failed. The consumer then owns and closes
			// a non-null image.
			consumer.accept(icon);
		}, 0);
	}

	/**
	 * Icône d'inventaire finale {@code size}×{@code size} : cuisson {@link #OUT},
	 * remontée à {@code size} en alpha-pondéré, puis pass graphique (détourage,
	 * contraste, quantification, contours). Le consommateur possède l'image finale (ferme).
	 *
	 * @param type cible ; {@code null} transmet {@code null}
	 * @param consumer image finale, ou {@code null} en cas d'échec de la cuisson
	 */
	public static void bakeFinalIcon(OreType type, int size, Consumer<NativeImage> consumer) {
		// clean is OUT×OUT. A size above 64 upsamples, which resampleAlphaWeighted handles by
		// reading at least one source texel per output pixel.
		bakeAsync(type, clean -> {
			NativeImage out = null;
			if (clean != null) {
				try {
					out = new NativeImage(size, size, true);
					resampleAlphaWeighted(clean, 0, 0, clean.getWidth(), clean.getHeight(),
							out, 0, 0, size, size);
					graphicPass(out);
				} catch (Exception e) {
					TactileOre.LOGGER.warn("Tactile: Ore — échec du bake d'icône finale pour {}", type.id(), e);
					if (out != null) {
						out.close();
						out = null;
					}
				} finally {
					// Closed on every path. Only out goes to the consumer.
					clean.close();
				}
			}
			consumer.accept(out);
		});
	}

	/**
	 * Rend un morceau à l'oblique dans {@code target} (déjà dimensionné
	 * {@code size}²). Les overrides de sortie sont remis à {@code null} et la
	 * pile modèle-vue restaurée même sur exception.
	 */
	private static void renderMorceau(TextureTarget target, OreType type, int size) {
		GpuDevice device = RenderSystem.getDevice();
		// Color cleared to 0 (fully transparent) and depth to 1.0 (far), so fitToIcon's alpha scan
		// finds only the piece.
		device.createCommandEncoder().clearColorAndDepthTextures(
				target.getColorTexture(), 0, target.getDepthTexture(), 1.0);

		// Projection orthographique dédiée, dans un ProjectionMatrixBuffer
		// jetable fermé à la sortie.
		Projection projection = new Projection();
		projection.setupOrtho(-1000F, 1000F, size, size, true);

		try (ProjectionMatrixBuffer projectionBuffer = new ProjectionMatrixBuffer("tactile-icon")) {
			GpuBufferSlice projSlice = projectionBuffer.getBuffer(projection);
			RenderSystem.setProjectionMatrix(projSlice, ProjectionType.ORTHOGRAPHIC);

			// identité : aucune transformation héritée du contexte.
			Matrix4fStack modelView = RenderSystem.getModelViewStack();
			// Popped in the finally block below, so the caller's model-view stack comes back
			// unchanged.
			modelView.pushMatrix();
			modelView.identity();
			// Sends all rendering to the icon target until these are reset to null in finally. If
			// they were not reset, later frames would draw into the icon target.
			RenderSystem.outputColorTextureOverride = target.getColorTextureView();
			RenderSystem.outputDepthTextureOverride = target.getDepthTextureView();

			try {
				// lumières d'items 3D.
				Minecraft.getInstance().gameRenderer.getLighting().setupFor(Lighting.Entry.ITEMS_3D);

				// The same id always gives the same seed, so a type's icon is the same on every
				// bake.
				final int canonSeed = type.id().hashCode(); // graine canonique du type
				float radius = ProceduralOre.morceauBoundingRadius(type, OrePiece.ROLE_COEUR, canonSeed, 1, 0, null);
				// The diameter 2·radius fills 72% of 256 = 184.32 px. For example, a radius of 0.5
				// gives scale 184.32.
				float scale = (size * RENDER_FILL) / (2F * radius);

				PoseStack pose = new PoseStack();
				pose.translate(size / 2F, size / 2F, 0F);
				pose.scale(scale, scale, -scale);
				// oblique : rotation X puis Y.
				pose.mulPose(Axis.XP.rotationDegrees(CAM_PITCH));
				pose.mulPose(Axis.YP.rotationDegrees(CAM_YAW));

				MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
				VertexConsumer vc = buffers.getBuffer(ProceduralOre.SOLID_LAYER);
				// index 0, graine canonique, éclairage plein, side null.
				ProceduralOre.emitFallenMorceau(pose.last(), vc, LIGHT, type, OrePiece.ROLE_COEUR, canonSeed, 1, 0, null);
				// Flushes while the output overrides still point at the target.
				buffers.endBatch();
			} finally {
				RenderSystem.outputColorTextureOverride = null;
				RenderSystem.outputDepthTextureOverride = null;
				modelView.popMatrix();
			}
		}
	}

	/**
	 * Rogne l'image super-échantillonnée à sa bbox opaque et remet à l'échelle
	 * dans la cible {@code out}×{@code out} (remplissage {@link #ICON_FILL}),
	 * centrée. RGBA, downscale à moyenne pondérée par alpha.
	 */
	private static NativeImage fitToIcon(NativeImage src, int out) {
		int w = src.getWidth();
		int h = src.getHeight();
		int minX = w;
		int minY = h;
		int maxX = -1;
		int maxY = -1;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (((src.getPixel(x, y) >>> 24) & 0xFF) >= FIT_ALPHA_THRESHOLD) {
					if (x < minX) minX = x;
					if (x > maxX) maxX = x;
					if (y < minY) minY = y;
					if (y > maxY) maxY = y;
				}
			}
		}

		NativeImage icon = new NativeImage(out, out, true);
		// No texel reached alpha 24, so the result is a fully transparent icon.
		if (maxX < 0) {
			return icon; // entièrement transparent : icône vide.
		}
		int bw = maxX - minX + 1;
		int bh = maxY - minY + 1;
		// Worked example: a 200×120 bbox gives scale 57.6 / 200 = 0.288, so tw = 58, th = 35, ox =
		// 3, oy = 14.
		float scale = (out * ICON_FILL) / Math.max(bw, bh);
		int tw = Math.max(1, Math.round(bw * scale));
		int th = Math.max(1, Math.round(bh * scale));
		int ox = (out - tw) / 2;
		int oy = (out - th) / 2;
		resampleAlphaWeighted(src, minX, minY, bw, bh, icon, ox, oy, tw, th);
		return icon;
	}

	/**
	 * Sous-échantillonnage de la zone {@code (sx,sy,sw×sh)} d'{@code src} vers
	 * {@code (dx,dy,dw×dh)} de {@code dst} : moyenne des texels pondérée par
	 * l'alpha (pas de fuite de la RGB du vide), alpha moyen écrit. RGBA.
	 */
	private static void resampleAlphaWeighted(NativeImage src,
			int sx, int sy, int sw, int sh,
			NativeImage dst, int dx, int dy, int dw, int dh) {
		for (int j = 0; j < dh; j++) {
			// The long product avoids int overflow. Destination row j reads the source rows [y0,
			// y1). When upsampling that band can be empty, so it is widened to one row.
			int y0 = sy + (int) ((long) j * sh / dh);
			int y1 = sy + (int) ((long) (j + 1) * sh / dh);
			if (y1 <= y0) y1 = y0 + 1;
			for (int i = 0; i < dw; i++) {
				int x0 = sx + (int) ((long) i * sw / dw);
				int x1 = sx + (int) ((long) (i + 1) * sw / dw);
				if (x1 <= x0) x1 = x0 + 1;

				long sr = 0, sg = 0, sb = 0, sa = 0;
				int count = 0;
				for (int yy = y0; yy < y1; yy++) {
					for (int xx = x0; xx < x1; xx++) {
						int argb = src.getPixel(xx, yy);
						int a = (argb >>> 24) & 0xFF;
						sr += ((argb >> 16) & 0xFF) * (long) a;
						sg += ((argb >> 8) & 0xFF) * (long) a;
						sb += (argb & 0xFF) * (long) a;
						sa += a;
						count++;
					}
				}
				// Alpha averages over all texels, transparent ones included, so edge coverage
				// fades out. Colour is divided by total alpha, so transparent texels add no
				// colour.
				int oa = count > 0 ? (int) (sa / count) : 0;
				int or = 0, og = 0, ob = 0;
				if (sa > 0) {
					or = (int) (sr / sa);
					og = (int) (sg / sa);
					ob = (int) (sb / sa);
				}
				dst.setPixel(dx + i, dy + j, (oa << 24) | (or << 16) | (og << 8) | ob);
			}
		}
	}

	/**
	 * Le « pass graphique » (cf. constantes) : in-place sur l'icône finale.
	 * Alpha passé en seuil dur, couleurs ARGB lues puis réécrites.
	 */
	private static void graphicPass(NativeImage img) {
		int w = img.getWidth();
		int h = img.getHeight();
		// The solid flags, not alpha, drive steps 2–4, because step 2 rewrites every pixel.
		boolean[] solid = new boolean[w * h];

		// 1. détourage alpha dur + luminosité moyenne de la silhouette.
		double sum = 0;
		int n = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int argb = img.getPixel(x, y);
				if (((argb >>> 24) & 0xFF) >= GRAPHIC_ALPHA_CUT) {
					solid[x + y * w] = true;
					sum += lum(argb);
					n++;
				}
			}
		}
		// Nothing reaches the cut, so the image is left exactly as resampled.
		if (n == 0) {
			return;
		}
		float mean = (float) (sum / n);

		// 2. contraste ancré à la luminosité moyenne, quantification en paliers,
		//    légère désaturation vers la luminance.
		int brightestIdx = -1;
		float brightestL = -1F;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int idx = x + y * w;
				if (!solid[idx]) {
					img.setPixel(x, y, 0); // vidé net
					continue;
				}
				int argb = img.getPixel(x, y);
				int r = (argb >> 16) & 0xFF;
				int g = (argb >> 8) & 0xFF;
				int b = argb & 0xFF;
				float l = lum(r, g, b);
				// Worked example: mean 100 and l 140 give 160. Then t = 130/215 ≈ 0.605, which
				// rounds to band 4 of 7, so l2 ≈ 30 + 0.571·215 ≈ 152.9.
				float l2 = mean + (l - mean) * LOCAL_CONTRAST;
				l2 = Math.max(GRAPHIC_TONE_FLOOR, Math.min(GRAPHIC_TONE_CEIL, l2));
				float t = (l2 - GRAPHIC_TONE_FLOOR) / (GRAPHIC_TONE_CEIL - GRAPHIC_TONE_FLOOR);
				t = Math.round(t * (TONE_BANDS - 1)) / (float) (TONE_BANDS - 1);
				l2 = GRAPHIC_TONE_FLOOR + t * (GRAPHIC_TONE_CEIL - GRAPHIC_TONE_FLOOR);
				// l is floored at 1 to avoid dividing by zero. A black pixel stays black, since 0
				// × f = 0.
				float f = l2 / Math.max(l, 1F);
				float nr = r * f;
				float ng = g * f;
				float nb = b * f;
				float lz = lum(nr, ng, nb);
				nr += (lz - nr) * GRAPHIC_DESATURATE;
				ng += (lz - ng) * GRAPHIC_DESATURATE;
				nb += (lz - nb) * GRAPHIC_DESATURATE;
				// Clamped because scaling by f can push a channel above 255.
				img.setPixel(x, y, 0xFF000000 | (clampByte(Math.round(nr)) << 16)
						| (clampByte(Math.round(ng)) << 8) | clampByte(Math.round(nb)));
				// The brightest pixel is picked by quantized luminance. Ties keep the first pixel
				// in scan order.
				if (l2 > brightestL) {
					brightestL = l2;
					brightestIdx = idx;
				}
			}
		}

		// 3. contour silhouetté : un pixel solide au bord du cadre ou au voisinage
		//    non-solide se rembrunit (les pixels non-solides sont déjà à 0).
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (!solid[x + y * w] || !isSolidEdge(solid, x, y, w, h)) {
					continue;
				}
				int argb = img.getPixel(x, y);
				int r2 = (int) (((argb >> 16) & 0xFF) * OUTLINE_DARKEN);
				int g2 = (int) (((argb >> 8) & 0xFF) * OUTLINE_DARKEN);
				int b2 = (int) ((argb & 0xFF) * OUTLINE_DARKEN);
				img.setPixel(x, y, 0xFF000000 | (r2 << 16) | (g2 << 8) | b2);
			}
		}

		// 4. UNE marque claire sur le point le plus lumineux, s'il n'est pas en bordure.
		if (brightestIdx >= 0 && !isSolidEdge(solid, brightestIdx % w, brightestIdx / w, w, h)) {
			int argb = img.getPixel(brightestIdx % w, brightestIdx / w);
			int r2 = (argb >> 16) & 0xFF;
			int g2 = (argb >> 8) & 0xFF;
			int b2 = argb & 0xFF;
			r2 = Math.round(r2 + (255 - r2) * GLINT_LIGHTEN);
			g2 = Math.round(g2 + (255 - g2) * GLINT_LIGHTEN);
			b2 = Math.round(b2 + (255 - b2) * GLINT_LIGHTEN);
			img.setPixel(brightestIdx % w, brightestIdx / w,
					0xFF000000 | (r2 << 16) | (g2 << 8) | b2);
		}
	}

	/** Un pixel solide touche le cadre ou un voisin non-solide (frontière du détourage). */
	private static boolean isSolidEdge(boolean[] solid, int x, int y, int w, int h) {
		// The image border counts as an edge even when the pixel beyond it would be solid.
		if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
			return true;
		}
		return !solid[(x - 1) + y * w] || !solid[(x + 1) + y * w]
				|| !solid[x + (y - 1) * w] || !solid[x + (y + 1) * w];
	}

	/** Luminosité BT.709 ∈ [0, 255] d'un ARGB. */
	private static float lum(int argb) {
		return lum((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF);
	}

	private static float lum(int r, int g, int b) {
		return 0.2126F * r + 0.7152F * g + 0.0722F * b;
	}

	private static float lum(float r, float g, float b) {
		return 0.2126F * r + 0.7152F * g + 0.0722F * b;
	}

	private static int clampByte(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
