// Stand-in host part for ModMenu: the line "modmenu" opens the config screen of the first mod whose "modmenu" entrypoint gives one.
package com.terraformersmc.modmenu.impl;

import com.terraformersmc.modmenu.api.ModMenuApi;
import net.fabricmc.loader.impl.HostConsole;
import net.fabricmc.loader.impl.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import java.util.concurrent.CompletableFuture;

public final class ModMenuConsole implements HostConsole {
    @Override
    public boolean handle(String line) {
        if (!line.equals("modmenu")) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        CompletableFuture.runAsync(() -> {
            for (Object entrypoint : Launcher.loader().entrypoints("modmenu")) {
                Screen screen = ((ModMenuApi) entrypoint).getModConfigScreenFactory().create(minecraft.gui.screen());
                if (screen != null) {
                    minecraft.setScreenAndShow(screen);
                    System.out.println("[host] opened " + screen.getTitle().getString());
                    return;
                }
            }
            System.out.println("[host] no mod offers a config screen");
        }, minecraft::execute).join();
        return true;
    }
}
