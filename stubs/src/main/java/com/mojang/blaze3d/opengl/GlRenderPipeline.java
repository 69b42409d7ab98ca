// Stand-in for the host (Minecraft 26.1): a pipeline compiled for GL: its program.
package com.mojang.blaze3d.opengl;

public record GlRenderPipeline(GlProgram program) {
}
