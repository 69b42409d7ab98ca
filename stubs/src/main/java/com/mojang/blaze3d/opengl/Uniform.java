// Stand-in for the host (Minecraft 26.1): a shader uniform; a sampler is one kind.
package com.mojang.blaze3d.opengl;

public interface Uniform {
    record Sampler(int location, int samplerIndex) implements Uniform {}
}
