/*
 * Checks how another player on the server looks to the local player by calling the mod's mixin
 * handler methods directly through ClientGame.handler, using anonymous mixin instances and
 * hand-built render states and callback infos. kestrelOnTheServer puts Kestrel into the
 * connection's player list and the level, and tabName runs the tab-list handler on a fresh
 * returnable callback on each call. Tier badges and glow depend on data the client fetches, so the
 * badge and glow tests poll with tickUntil, running the handler again until the badge text or
 * colour shows.
 */
package net.landavan.welmebex.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import net.landavan.welmebex.client.mixin.ChatNameLinkMixin;
import net.landavan.welmebex.client.mixin.EntityGlowMixin;
import net.landavan.welmebex.client.mixin.PlayerEntityRendererMixin;
import net.landavan.welmebex.client.mixin.PlayerListHudMixin;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import static net.landavan.welmebex.client.ClientGame.KESTREL;
import static net.landavan.welmebex.client.ClientGame.handler;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Kestrel on the server, as the player sees him: chat name links, tab-list and nametag badges, glow (the mixins). */
class NamesTest {
    /**
     * Kestrel's fixed UUID, shared by the player list entry, the level entity and the glow store
     * lookups.
     */
    private static final UUID KESTREL_ID = UUID.fromString(KESTREL);

    @Test
    void aNameInChatOfAPlayerOnTheServerBecomesALookupLink() throws Exception {
        ClientGame game = kestrelOnTheServer();
        Component message = Component.literal("gg Kestrel, again?");
        // The handler gives back a component in which a name of a player on the server carries a
        // run-command click event; the visit pulls that command out of the Kestrel segment while
        // the plain text stays unchanged.
        Component linked = handler(new ChatNameLinkMixin() {}, "welmebex$linkPlayerNames", message);
        String command = linked.visit((style, text) -> text.equals("Kestrel") && style.getClickEvent() instanceof ClickEvent.RunCommand run
                ? Optional.of(run.command()) : Optional.<String>empty(), Style.EMPTY).orElseThrow();
        assertEquals("gg Kestrel, again?", linked.getString());
        // Running the link's command starts a lookup that prints Kestrel's player line.
        game.run(command).tickUntil("Player: Kestrel");
        Component other = Component.literal("gg Nobody");
        // A message that names no one on the server comes back as the very same instance.
        assertSame(other, handler(new ChatNameLinkMixin() {}, "welmebex$linkPlayerNames", other));
    }

    @Test
    void theTabListShowsTheTiersOfTheSelectedCategory() throws Exception {
        ClientGame game = kestrelOnTheServer();
        game.run("/welmebex settings category sword");
        // The entry is reused, while tabName starts from the plain name on every call, so each
        // result reflects only the current settings.
        PlayerInfo entry = Minecraft.getInstance().getConnection().getPlayerInfo(KESTREL_ID);
        // With category sword the name gains the HT2 tier and the 1742 rating after it; once
        // tablist is switched off the handler leaves the name as given.
        game.tickUntil(() -> tabName(entry).contains("HT2"));
        assertTrue(tabName(entry).startsWith("Kestrel ") && tabName(entry).contains("1742"), tabName(entry));
        game.run("/welmebex settings tablist off");
        assertEquals("Kestrel", tabName(entry));
    }

    @Test
    void theNametagCarriesTheTierBadge() throws Exception {
        ClientGame game = kestrelOnTheServer();
        game.run("/welmebex settings category sword");
        // The test takes the level's first player as Kestrel.
        AbstractClientPlayer kestrel = (AbstractClientPlayer) Minecraft.getInstance().level.players().get(0);
        AvatarRenderState state = new AvatarRenderState();
        // The render state needs only the entity id and a squared distance of 25, which is five
        // blocks from the camera.
        state.id = kestrel.getId();
        state.distanceToCameraSq = 25;
        List<String> drawn = new ArrayList<>();
        // Records each submitted text and ignores geometry, so the badge can be found among the
        // drawn strings.
        SubmitNodeCollector collector = new SubmitNodeCollector() {
            @Override
            public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                                   Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor) {
                drawn.add(text.text());
            }

            @Override
            public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
            }
        };
        // Each poll runs the handler again, because the badge is drawn only once Kestrel's tiers
        // have arrived.
        game.tickUntil(() -> {
            handler(new PlayerEntityRendererMixin() {}, "welmebex$renderTierBadge", state, new PoseStack(), collector,
                    new CameraRenderState(), new CallbackInfo("submitNameDisplay", false));
            return drawn.stream().anyMatch(text -> text.contains("HT2"));
        });
    }

    @Test
    void anEnemyGlowsInTheEnemyColourUntilThatGlowIsSwitchedOff() throws Exception {
        ClientGame game = kestrelOnTheServer();
        // A clan of the local player's own, with Kestrel marked as enemy, gives him the enemy
        // relation the glow handler reads.
        game.run("/welmebex clan create PLY Players").tickUntil("[PLY] Players");
        game.run("/welmebex clan enemy add Kestrel").tickUntil("Relation updated: Kestrel");
        AbstractClientPlayer kestrel = (AbstractClientPlayer) Minecraft.getInstance().level.players().get(0);
        EntityRenderState state = new EntityRenderState();
        game.tickUntil(() -> {
            handler(new EntityGlowMixin() {}, "welmebex$applyVisibleOnlyGlow", kestrel, state, new CallbackInfo("finalizeRenderState", false));
            // outlineColor starts at 0, so any nonzero value means the handler applied a glow.
            return state.outlineColor != 0;
        });
        // The enemy colour is set both on the render state and in GlowColorStore under Kestrel's
        // id.
        assertEquals(0xFFFF2F2F, state.outlineColor);
        assertEquals(0xFFFF2F2F, GlowColorStore.getGlow(KESTREL_ID));
        game.run("/welmebex settings clan enemyglow off");
        // After enemyglow off, one more handler call removes Kestrel from GlowColorStore; the
        // render state is not checked again.
        handler(new EntityGlowMixin() {}, "welmebex$applyVisibleOnlyGlow", kestrel, state, new CallbackInfo("finalizeRenderState", false));
        assertTrue(!GlowColorStore.hasGlow(KESTREL_ID));
    }

    /** In a world, with Kestrel in the server's player list and standing next to the player. */
    private static ClientGame kestrelOnTheServer() throws Exception {
        ClientGame game = ClientGame.inWorld();
        // Runs on the game thread because it changes the connection's player list and the level;
        // the null check keeps a repeated call from adding Kestrel twice.
        ClientGame.onGameThread(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.getConnection().getPlayerInfo(KESTREL_ID) == null) {
                GameProfile profile = new GameProfile(KESTREL_ID, "Kestrel");
                mc.getConnection().getOnlinePlayers().add(new PlayerInfo(profile));
                mc.level.addEntity(new AbstractClientPlayer(mc.level, profile));
            }
        });
        return game;
    }

    private static String tabName(PlayerInfo entry) {
        // A returnable callback holding the plain name; the handler may replace that value, and
        // the string of whatever it holds afterwards is returned.
        CallbackInfoReturnable<Component> name = new CallbackInfoReturnable<>("getNameForDisplay", true, Component.literal("Kestrel"));
        handler(new PlayerListHudMixin() {}, "welmebex$appendTierBadge", entry, name);
        return name.getReturnValue().getString();
    }
}
