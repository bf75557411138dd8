// Stand-in for the game's DefaultVertexFormat: the vertex formats the mods name.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat PARTICLE = new VertexFormat();
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat();
}
