// Stand-in for the game's WeatherEffectRenderer: rain and snow around the camera.
package net.minecraft.client.renderer;

public class WeatherEffectRenderer {
}
