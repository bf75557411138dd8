// Stand-in for the game's VertexFormat: the fields of a vertex.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
}
