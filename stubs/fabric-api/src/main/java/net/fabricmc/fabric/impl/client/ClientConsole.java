// Stand-in host part for the modern game: "/command ..." lines run through the registered client commands on the game thread; feedback is printed as chat.
package net.fabricmc.fabric.impl.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;

import java.util.concurrent.CompletableFuture;

public final class ClientConsole implements net.fabricmc.loader.impl.HostConsole {
    private static final FabricClientCommandSource SOURCE = message -> System.out.println("[chat] " + message.getString());
    private static CommandDispatcher<FabricClientCommandSource> dispatcher;

    @Override
    public boolean handle(String line) {
        if (!line.startsWith("/")) {
            return false;
        }
        onGameThread(() -> {
            try {
                commands().execute(line.substring(1), SOURCE);
            } catch (CommandSyntaxException e) {
                System.out.println("[chat] " + e.getMessage());
            }
        });
        return true;
    }

    /** The client command tree, built by the mods' registration callbacks on first use. */
    private static synchronized CommandDispatcher<FabricClientCommandSource> commands() {
        if (dispatcher == null) {
            dispatcher = new CommandDispatcher<>();
            ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new net.minecraft.commands.CommandBuildContext() {
            });
        }
        return dispatcher;
    }

    private static void onGameThread(Runnable task) {
        Minecraft minecraft = Minecraft.getInstance();
        CompletableFuture.runAsync(task, minecraft::execute).join();
    }
}
