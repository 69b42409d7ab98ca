// Stand-in for the host (Minecraft 26.1): a linked shader program and its uniforms by name.
package com.mojang.blaze3d.opengl;

import java.util.HashMap;
import java.util.Map;

public class GlProgram {
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public Map<String, Uniform> getUniforms() { return uniforms; }
}
