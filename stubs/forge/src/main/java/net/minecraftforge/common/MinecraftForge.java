// Stand-in for Forge's MinecraftForge: holds the Forge event bus (world, GUI and texture events).
package net.minecraftforge.common;

import net.minecraftforge.fml.common.eventhandler.EventBus;

public class MinecraftForge {
    public static final EventBus EVENT_BUS = new EventBus();
}
