// Stand-in for the game's CrossFrameResourcePool: render targets kept from frame to frame.
package com.mojang.blaze3d.resource;

public class CrossFrameResourcePool {
}
