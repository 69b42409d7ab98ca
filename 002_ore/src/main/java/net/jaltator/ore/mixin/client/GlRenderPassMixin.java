package net.jaltator.ore.mixin.client;

import com.mojang.blaze3d.opengl.GlProgram;
import com.mojang.blaze3d.opengl.GlRenderPipeline;
import com.mojang.blaze3d.opengl.Uniform;

import java.util.HashMap;
import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Declares active shader samplers that are missing from the bound draw state, then
 * lets the renderer's sampler validation continue normally.
 */
@Mixin(targets = "com.mojang.blaze3d.opengl.GlRenderPass")
public abstract class GlRenderPassMixin {

	@Shadow protected GlRenderPipeline pipeline;
	/**
	 * A raw map of sampler name to bound texture object. Entries added below stay in it for later
	 * draws in this pass.
	 */
	@Shadow @Final protected HashMap samplers;

	/**
	 * Both draw and drawIndexed are hooked at HEAD, so missing slots are filled before either path
	 * validates samplers.
	 */
	@Inject(method = "drawIndexed", at = @At("HEAD"))
	private void tactileore$onDrawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount, CallbackInfo ci) {
		tactileore$ensureDeclaredSamplers();
	}

	@Inject(method = "draw", at = @At("HEAD"))
	private void tactileore$onDraw(int firstVertex, int vertexCount, CallbackInfo ci) {
		tactileore$ensureDeclaredSamplers();
	}

	/**
	 * Fills declared sampler slots absent from the draw state by reusing a texture
	 * already present there. No synthetic handle is created.
	 */
	@Unique
	private void tactileore$ensureDeclaredSamplers() {
		GlRenderPipeline p = pipeline;
		if (p == null) return;
		GlProgram program = p.program();
		if (program == null) return;

		// Without any bound sampler there is nothing to reuse.
		if (samplers.isEmpty()) return;

		// One texture is chosen lazily and shared by every missing slot. HashMap order is
		// unspecified, so which texture is reused is not fixed.
		Object placeholder = null;
		for (Map.Entry<String, Uniform> e : program.getUniforms().entrySet()) {
			// Only sampler uniforms are filled; other uniform kinds are ignored.
			if (!(e.getValue() instanceof Uniform.Sampler)) continue;
			if (samplers.containsKey(e.getKey())) continue;
			// The emptiness check above guarantees next() has an element.
			if (placeholder == null) placeholder = samplers.values().iterator().next();
			samplers.put(e.getKey(), placeholder);
		}
	}
}
