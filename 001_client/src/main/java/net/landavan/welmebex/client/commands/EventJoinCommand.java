/*
 * Registers a client command under the fixed name in INTERNAL_COMMAND that takes one event id word
 * and asks the mod's event manager to join that event. The boolean from joinEvent picks a green
 * joining message or a red not-live message.
 */
package net.landavan.welmebex.client.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.landavan.welmebex.client.WelmebexClientMod;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public final class EventJoinCommand {
    public static final String INTERNAL_COMMAND = "__welmebex_event_join";

    private EventJoinCommand() {
    }

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommands.literal(INTERNAL_COMMAND)
                .then(ClientCommands.argument("event_id", StringArgumentType.word())
                        .executes(context -> {
                            String eventId = StringArgumentType.getString(context, "event_id");
                            // When no event manager exists yet, the command returns 0 silently
                            // with no feedback line.
                            if (WelmebexClientMod.getEventManager() == null) {
                                return 0;
                            }
                            // Only a true result from joinEvent counts as success. Any false
                            // prints the not-live message and returns 0, whatever the reason was.
                            if (WelmebexClientMod.getEventManager().joinEvent(eventId)) {
                                context.getSource().sendFeedback(Component.literal("Joining WelmeBex event...")
                                        .withStyle(ChatFormatting.GREEN));
                                return 1;
                            }
                            context.getSource().sendFeedback(Component.literal("This event is not live right now.")
                                    .withStyle(ChatFormatting.RED));
                            return 0;
                        })));
    }
}
