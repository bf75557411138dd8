// Stand-in for the game's FrameGraphBuilder: the passes of one rendered frame.
package com.mojang.blaze3d.framegraph;

public class FrameGraphBuilder {
}
