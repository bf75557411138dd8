// Stand-in for the game's WeatherRenderState: the rain columns of one frame.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

public class WeatherRenderState {
    public final List<Object> rainColumns = new ArrayList<>();
}
