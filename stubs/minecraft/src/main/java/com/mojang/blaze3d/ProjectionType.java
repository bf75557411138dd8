// Stand-in for the game's ProjectionType.
package com.mojang.blaze3d;

public enum ProjectionType {
    ORTHOGRAPHIC
}
