// Stand-in for the host (Minecraft 26.1): the kind of a projection matrix.
package com.mojang.blaze3d;

public enum ProjectionType {
    ORTHOGRAPHIC
}
