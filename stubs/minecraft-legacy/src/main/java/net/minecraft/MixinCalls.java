// Stand-in for the mixins a Fabric host applies: this host applies none, so the target methods that the legacy
// client's welmebex-legacy.mixins.json names call here what the handler of that mixin calls. The client is not a
// dependency of the game, so its classes are called by name; without them on the class path each call does nothing.
package net.minecraft;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class MixinCalls {
    private static final String LEGACY = "net.landavan.welmebex.legacy.";

    /** ClientTickMixin: class_1600.method_2954, at its end. */
    static void clientTick() {
        for (String type : new String[] {"LegacyCommands", "LegacyHotkeys", "AutoKitManager", "SocialSummaryCache",
                "SessionAuth", "LegacyEvents", "SocialManager", "FfaManager", "QueueManager", "LegacyDiscord"}) {
            call(type, "tick");
        }
        call("LegacyNametagWidthCache", "tickSweep");
        call("LegacyFxBridge", "tick");
    }

    /** ChatCommandMixin: class_518.method_9720, at its start; true cancels the message. */
    static boolean chatCommand(String message) {
        return Boolean.TRUE.equals(call("LegacyCommands", "handle", message));
    }

    /** LegacyNotificationHudMixin: class_371.method_9420, at its end. */
    static void hud() {
        if (class_1600.method_2965().field_3816 == null) {
            call("LegacyNotifications", "renderHud");
            call("LegacyQueueHud", "renderHud");
            call("LegacyFxBridge", "renderHud");
        }
    }

    /** LegacyNotificationScreenMixin: class_388.method_1025, at its end. */
    static void screenRendered(int mouseX, int mouseY) {
        call("LegacyNotifications", "renderOnScreen", mouseX, mouseY);
    }

    /** LegacyNotificationScreenMixin: class_388.method_1026, at its start; true cancels the click. */
    static boolean screenClicked(class_388 screen, int mouseX, int mouseY, int button) {
        Class<?> own = type("LegacyScreen");
        if (own != null && own.isInstance(screen)) {
            return false;
        }
        return button == 0 && Boolean.TRUE.equals(call("LegacyNotifications", "click", mouseX, mouseY));
    }

    /** LegacyMenuButtonsMixin: class_376 and class_385 method_1044, at its end. */
    static void menuOpened(class_388 menu) {
        call("LegacyMenuButtons", "attach", menu.field_1232);
    }

    /** LegacyMenuButtonsMixin: class_376 and class_385 method_1027, at its start; true cancels the click. */
    static boolean menuButton(class_388 menu, class_356 button) {
        return Boolean.TRUE.equals(call("LegacyMenuButtons", "handle", menu, button));
    }

    /** LegacyMenuButtonsMixin: class_376 and class_385 method_1025, at its end. */
    static void menuRendered(class_388 menu, int mouseX, int mouseY) {
        call("LegacyMenuButtons", "renderTooltip", menu.field_1232, menu.field_1230, mouseX, mouseY);
    }

    /** ChatNameLinkMixin: class_357.method_6691, its text argument at the start. */
    static class_1982 chatLine(class_1982 text) {
        Object linked = call("ChatNameLinks", "decorate", text);
        return linked == null ? text : (class_1982) linked;
    }

    /** ClientPlayerInteractionManagerMixin: class_477.method_1227, at its start. */
    static void attack(class_864 target) {
        call("LegacyFxBridge", "onAttack", target);
    }

    /** GameRendererMixin: class_524.method_9775, at its start. */
    static void frameStarted() {
        call("LegacyNametagLodController", "beginFrame");
    }

    /** EntityRendererMixin: class_551.method_6917, at its end (the badges drawn above the label). */
    static void labelRendered(class_551 renderer, class_864 entity, double x, double y, double z, int maxDistance) {
        if (entity != null && !entity.method_4446()) {
            class_550 dispatcher = renderer.method_10213();
            call("LegacyNametags", "render", entity, x, y, z, maxDistance, dispatcher.field_2102, dispatcher.field_2103,
                    class_1600.method_2965().field_3814);
        }
    }

    /** WorldOutlineMixin: class_530.method_9908, at its end. */
    static void entitiesRendered(float tickDelta) {
        call("LegacyFxBridge", "renderWorld", tickDelta);
    }

    private static Class<?> type(String name) {
        try {
            return Class.forName(LEGACY + name);
        } catch (ClassNotFoundException absent) {
            return null;
        }
    }

    /** Calls a static method of the legacy client; what it throws is thrown on, as from the mixin. */
    private static Object call(String typeName, String method, Object... args) {
        Class<?> owner = type(typeName);
        if (owner == null) {
            return null;
        }
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    if (e.getCause() instanceof Error) {
                        throw (Error) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no " + typeName + "." + method);
    }
}
