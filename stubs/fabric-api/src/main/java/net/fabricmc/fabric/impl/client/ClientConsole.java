// Stand-in host part for the modern game; the launcher hands it each stdin line, run on the game thread:
//   /command ...       through the registered client commands; feedback is printed as chat
//   tick [N]           N client ticks (default 1), 50 ms apart as in the game
//   join | leave       join a world on the server being connected to (else a local one) | leave it
//   give ITEM [COUNT]  the server gives the local player an item (a vanilla id such as end_crystal)
//   spawn NAME [X Y Z] another player appears in the world (default 0 0 3: in front of the local player, who looks
//                      along +Z)
//   attack NAME        the local player attacks that player: the attack event, then, unless a listener stops it, the
//                      server's hit (the hurt animation starts and runs down over the next 10 ticks)
//   sidebar TITLE [NAME=SCORE ...]  the server shows an objective with these scores in the scoreboard sidebar
//   key NAME           presses a mod key mapping (key.welmebex.queue or queue; or a letter: the mappings bound to it)
//                      and ticks once; escape, enter, tab, backspace go to the open screen (escape in a world with
//                      no screen open opens the pause menu)
//   hold NAME | release NAME  holds a mod key mapping down (a press too) or lets it go, and ticks once
//   screen | hud       prints the text the open screen (after 0.3 s of frames) or the HUD elements draw, "x,y text"
//   click X Y [right]  clicks the open screen at X Y
//   drag X Y TX TY     presses the left button at X Y, drags to TX TY and releases it there
//   scroll X Y AMOUNT  turns the wheel over X Y (AMOUNT > 0: away from the player)
//   type TEXT          types TEXT into the open screen
//   quit               the client stops
package net.fabricmc.fabric.impl.client;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class ClientConsole implements net.fabricmc.loader.impl.HostConsole {
    private static final FabricClientCommandSource SOURCE = message -> System.out.println("[chat] " + message.getString());
    private static final Map<String, Integer> SCREEN_KEYS = Map.of("escape", 256, "enter", 257, "tab", 258, "backspace", 259);
    private static CommandDispatcher<FabricClientCommandSource> dispatcher;
    private static int mouseX = -1;
    private static int mouseY = -1;

    @Override
    public boolean handle(String line) {
        if (line.startsWith("/")) {
            onGameThread(() -> {
                try {
                    commands().execute(line.substring(1), SOURCE);
                } catch (CommandSyntaxException e) {
                    System.out.println("[chat] " + e.getMessage());
                }
            });
            return true;
        }
        try {
            return hostLine(line.split(" "), line.substring(line.split(" ")[0].length()).trim());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    private static boolean hostLine(String[] words, String rest) {
        Minecraft mc = Minecraft.getInstance();
        switch (words[0]) {
            case "tick" -> tick(rest.isEmpty() ? 1 : Integer.parseInt(rest));
            case "join" -> onGameThread(() -> join(mc));
            case "leave" -> onGameThread(() -> leave(mc));
            case "give" -> onGameThread(() -> give(mc, words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1));
            case "spawn" -> {
                double[] at = words.length > 4 ? new double[] {Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4])} : new double[] {0, 0, 3};
                onGameThread(() -> spawn(mc, words[1], at));
            }
            case "attack" -> onGameThread(() -> attack(mc, words[1]));
            case "sidebar" -> onGameThread(() -> sidebar(mc, words));
            case "key" -> key(mc, rest);
            case "hold", "release" -> hold(rest, words[0].equals("hold"));
            case "screen" -> {
                for (int frame = 0; frame < 6; frame++) {
                    pause();
                    onGameThread(() -> frame(mc, false));
                }
                onGameThread(() -> frame(mc, true));
            }
            case "hud" -> onGameThread(() -> {
                GuiGraphicsExtractor graphics = graphics(mc);
                for (HudElement element : HudElementRegistry.elements().values()) {
                    element.extractRenderState(graphics, mc.getDeltaTracker());
                }
                graphics.texts().forEach(text -> System.out.println("[hud] " + text));
            });
            case "click" -> onGameThread(() -> click(mc, Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                    words.length > 3 && words[3].equals("right") ? 1 : 0, true));
            case "drag" -> onGameThread(() -> drag(mc, Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                    Integer.parseInt(words[3]), Integer.parseInt(words[4])));
            case "scroll" -> onGameThread(() -> {
                mouseX = Integer.parseInt(words[1]);
                mouseY = Integer.parseInt(words[2]);
                frame(mc, false);
                if (mc.gui.screen() != null) {
                    mc.gui.screen().mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(words[3]));
                }
            });
            case "type" -> onGameThread(() -> {
                if (mc.gui.screen() != null) {
                    rest.codePoints().forEach(c -> mc.gui.screen().charTyped(new CharacterEvent(c)));
                }
            });
            case "quit" -> onGameThread(() -> ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc));
            default -> {
                return false;
            }
        }
        return true;
    }

    private static void tick(int count) {
        for (int i = 0; i < count; i++) {
            pause();
            onGameThread(() -> {
                Minecraft mc = Minecraft.getInstance();
                if (mc.level != null) {
                    mc.level.tickEntities();
                }
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
            });
        }
    }

    private static void join(Minecraft mc) {
        ServerData server = mc.getCurrentServer();
        if (mc.player != null) {
            leave(mc);
            mc.connectingTo(server);
        }
        ClientPacketListener connection = new ClientPacketListener();
        ClientLevel level = new ClientLevel();
        GameProfile profile = new GameProfile(mc.getUser().getProfileId(), mc.getUser().getName());
        connection.getOnlinePlayers().add(new PlayerInfo(profile));
        mc.setWorld(connection, level, new LocalPlayer(level, profile, connection));
        mc.setScreenAndShow(null);
        System.out.println("[host] joined " + (server == null ? "a local world" : server.ip));
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, new PacketSender() {
        }, mc);
    }

    private static void leave(Minecraft mc) {
        if (mc.player == null) {
            System.out.println("[host] not in a world");
            return;
        }
        boolean server = mc.getCurrentServer() != null;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.getConnection(), mc);
        mc.setWorld(null, null, null);
        mc.setScreenAndShow(server ? new JoinMultiplayerScreen() : new TitleScreen());
        System.out.println("[host] left the world");
    }

    private static void give(Minecraft mc, String id, int count) {
        if (mc.player == null) {
            System.out.println("[host] not in a world");
            return;
        }
        Inventory inventory = mc.player.getInventory();
        Identifier key = Identifier.withDefaultNamespace(id);
        Item item = BuiltInRegistries.ITEM.containsKey(key) ? BuiltInRegistries.ITEM.getValue(key)
                : BuiltInRegistries.ITEM.register(key, new Item());
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).isEmpty()) {
                inventory.setItem(slot, new ItemStack(item, count));
                System.out.println("[host] gave " + count + " " + id);
                return;
            }
        }
    }

    private static void spawn(Minecraft mc, String name, double[] at) {
        if (mc.level == null) {
            System.out.println("[host] not in a world");
            return;
        }
        AbstractClientPlayer other = new AbstractClientPlayer(mc.level,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        other.setPos(at[0], at[1], at[2]);
        mc.level.addEntity(other);
        System.out.println("[host] " + name + " is at " + at[0] + " " + at[1] + " " + at[2]);
    }

    private static void attack(Minecraft mc, String name) {
        for (AbstractClientPlayer target : mc.level == null ? List.<AbstractClientPlayer>of() : mc.level.players()) {
            if (target.getGameProfile().name().equals(name)) {
                if (AttackEntityCallback.EVENT.invoker().interact(mc.player, mc.level, InteractionHand.MAIN_HAND, target,
                        new EntityHitResult(target)) == InteractionResult.PASS) {
                    target.hurtTime = 10;
                }
                return;
            }
        }
        System.out.println("[host] no player " + name + " here");
    }

    private static void key(Minecraft mc, String name) {
        boolean pressed = false;
        for (KeyMapping mapping : KeyMappingHelper.mappings()) {
            boolean letter = name.length() == 1 && Character.toUpperCase(name.charAt(0)) == mapping.getDefaultKey().getValue();
            if (letter || mapping.getName().equals(name) || mapping.getName().endsWith("." + name)) {
                mapping.press();
                pressed = true;
            }
        }
        if (pressed) {
            tick(1);
            return;
        }
        Integer code = SCREEN_KEYS.get(name);
        onGameThread(() -> {
            if (code != null && mc.gui.screen() != null) {
                mc.gui.screen().keyPressed(new KeyEvent(code, 0, 0));
            } else if (code != null && code == 256 && mc.level != null) {
                mc.setScreenAndShow(new PauseScreen());
            } else {
                System.out.println("[host] no key " + name + (code != null ? " here" : ""));
            }
        });
    }

    private static void sidebar(Minecraft mc, String[] words) {
        if (mc.level == null) {
            System.out.println("[host] not in a world");
            return;
        }
        Scoreboard scoreboard = mc.level.getScoreboard();
        Objective objective = new Objective(scoreboard, Component.literal(words[1]));
        for (int i = 2; i < words.length; i++) {
            String[] entry = words[i].split("=");
            scoreboard.setScore(objective, entry[0], Integer.parseInt(entry[1]));
        }
        scoreboard.setDisplayObjective(DisplaySlot.SIDEBAR, objective);
    }

    private static void hold(String name, boolean down) {
        for (KeyMapping mapping : KeyMappingHelper.mappings()) {
            if (mapping.getName().equals(name) || mapping.getName().endsWith("." + name)) {
                if (down) {
                    mapping.press();
                }
                mapping.setDown(down);
            }
        }
        tick(1);
    }

    /** One frame of the open screen (its own drawing, then what listeners add); printed when asked. */
    private static void frame(Minecraft mc, boolean print) {
        Screen screen = mc.gui.screen();
        if (screen == null) {
            if (print) {
                System.out.println("[screen] none");
            }
            return;
        }
        GuiGraphicsExtractor graphics = graphics(mc);
        screen.extractRenderState(graphics, mouseX, mouseY, 0.0F);
        ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, graphics, mouseX, mouseY, 0.0F);
        if (print) {
            System.out.println("[screen] " + screen.getTitle().getString());
            graphics.texts().forEach(text -> System.out.println("[screen] " + text));
        }
    }

    /** A press (and release) at x, y, tested against the frame drawn just before, as the game's mouse does. */
    private static void click(Minecraft mc, int x, int y, int button, boolean release) {
        mouseX = x;
        mouseY = y;
        frame(mc, false);
        Screen screen = mc.gui.screen();
        MouseButtonEvent event = new MouseButtonEvent(x, y, button);
        if (screen != null && ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, event)) {
            screen.mouseClicked(event, false);
            if (release) {
                screen.mouseReleased(event);
            }
        }
    }

    /** A press at x, y, one move to toX, toY with the button held, and the release there. */
    private static void drag(Minecraft mc, int x, int y, int toX, int toY) {
        click(mc, x, y, 0, false);
        Screen screen = mc.gui.screen();
        if (screen != null) {
            mouseX = toX;
            mouseY = toY;
            screen.mouseDragged(new MouseButtonEvent(toX, toY, 0), toX - x, toY - y);
            frame(mc, false);
            screen.mouseReleased(new MouseButtonEvent(toX, toY, 0));
        }
    }

    private static GuiGraphicsExtractor graphics(Minecraft mc) {
        return new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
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

    private static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void onGameThread(Runnable task) {
        Minecraft minecraft = Minecraft.getInstance();
        CompletableFuture.runAsync(task, minecraft::execute).join();
    }
}
