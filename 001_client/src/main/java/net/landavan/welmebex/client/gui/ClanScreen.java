/*
 * Shows a clan panel that lets the player create, find and join a clan, or manage members,
 * relations, color and ownership once in one. All server traffic goes through
 * AccountLinkClient.clanAction: refresh loads status, then relations or pending invites, and the
 * parse methods rebuild the lists the draw methods read each frame. Results are applied inside
 * runOnMain callbacks, so they only ever touch fields from that context. Buttons call act, which
 * sets busy, shows a toast and refreshes on success. Permission checks come from the viewer's own
 * role, looked up by name in the member list.
 */
package net.landavan.welmebex.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.landavan.welmebex.client.AccountLinkClient;
import net.landavan.welmebex.client.EventManager;
import net.landavan.welmebex.client.gui.ui.FancyScreen;
import net.landavan.welmebex.client.gui.ui.TextInput;

/**
 * Holds both the loaded clan state and the per-frame drawing code. The tab index is read against
 * OUT_TABS or IN_TABS, depending on inClan.
 */
public class ClanScreen extends FancyScreen {
    // --- View model ---
    private static final String[] OUT_TABS = {"CREATE", "INVITES", "FIND"};
    /**
     * Indexes 0 to 2 are the values tab takes while inClan is true. drawContent copies this array
     * before adding counts to the labels.
     */
    private static final String[] IN_TABS = {"MEMBERS", "RELATIONS", "MANAGE"};
    /**
     * Clan colors offered in both the create and manage tabs. Index 0 is the one createClan does
     * not send as a separate color request.
     */
    private static final String[] PALETTE = {"#ff7a00", "#ef4444", "#f59e0b", "#22c55e", "#38bdf8", "#6366f1", "#a855f7", "#ec4899"};
    /**
     * Kept in step with DURATIONS: durationIndex picks the shown label and the value sent for an
     * enemy relation.
     */
    private static final String[] DURATION_LABELS = {"1H", "3H", "1D", "7D"};
    private static final String[] DURATIONS = {"1h", "3h", "1d", "7d"};

    /**
     * status is "active" for members from the status reply and whatever the roster says otherwise,
     * such as "invited". server is null when the reply gives none.
     */
    private record Member(String name, String role, String status, boolean online, String server) {}
    /**
     * expiresAtEpoch is epoch milliseconds, or -1 when there is no expiry or the timestamp could
     * not be read. remaining shows -1 as "permanent".
     */
    private record Relation(String type, String targetType, String name, String tag, long expiresAtEpoch) {}
    private record Invite(String tag, String name, String invitedBy) {}
    /**
     * Used for both the viewer's clan and a search result. roster holds every roster entry, with
     * online false and no server.
     */
    private record ClanCard(String name, String tag, String color, int members, String created, List<Member> roster) {}

    /**
     * Set on the first layout so the initial refresh runs once per screen instance.
     */
    private boolean started = false;
    /**
     * While true, drawContent shows only the spinner. It is cleared by parseStatus or
     * parseInvites, and set again by the retry button.
     */
    private boolean loading = true;
    /**
     * When non-null, drawContent shows this text with a retry button instead of the tabs.
     */
    private String loadError = null;
    /**
     * Derived from whether the status reply had a clan object. It decides which tab set and which
     * follow-up request are used.
     */
    private boolean inClan = false;
    private ClanCard clan = null;
    /**
     * Active members first, then invited roster entries. myRole, countActive and the members tab
     * all read this list.
     */
    private List<Member> members = new ArrayList<>();
    private List<Relation> relations = new ArrayList<>();
    private List<Invite> invites = new ArrayList<>();
    /**
     * Result of the last search. Null means drawFind shows findMessage or the default hint instead
     * of a card.
     */
    private ClanCard found = null;
    private String findMessage = null;

    /**
     * Shared by both tab sets. Switching tabs also drops focus and disarms any pending
     * confirmation.
     */
    private int tab = 0;
    /**
     * Wall-clock milliseconds of the last refresh start. drawContent uses it to re-poll every 20
     * seconds while in a clan.
     */
    private long lastRefresh = 0;

    // inputs
    private final TextInput createTag = new TextInput(TextInput.Mode.TAG, 8);
    private final TextInput createName = new TextInput(TextInput.Mode.TEXT, 40);
    /**
     * Index into PALETTE for the create form.
     */
    private int createColor = 0;
    private final TextInput inviteName = new TextInput(TextInput.Mode.NAME, 16);
    private final TextInput findQuery = new TextInput(TextInput.Mode.NAME, 16);
    private final TextInput relationTarget = new TextInput(TextInput.Mode.NAME, 16);
    private final TextInput transferTarget = new TextInput(TextInput.Mode.NAME, 16);
    private boolean relationEnemy = false;
    /**
     * Index into DURATIONS and DURATION_LABELS. The default of 1 sends "3h".
     */
    private int durationIndex = 1;

    // feedback
    private String toast = null;
    private boolean toastError = false;
    private float toastUntil = 0f;
    /** Two-step destructive actions: the first click arms, the second confirms. */
    private String confirmId = null;
    /**
     * The arming window end, in the same units as time(). confirmed sets it 3 seconds ahead.
     */
    private float confirmUntil = 0f;

    /**
     * Only used as the denominator in the banner's member count.
     */
    private static final int MAX_MEMBERS = 500;

    /**
     * True while an action request is pending. It disables action buttons and pauses the periodic
     * refresh.
     */
    private boolean busy = false;

    /**
     * The parent is handed straight to FancyScreen. Enter on the invite, search and relation
     * inputs runs the same method as the matching button.
     */
    public ClanScreen(Object parent) {
        super("Clan", parent);
        // Text submissions use the same primary action as their button.
        inviteName.onSubmit(this::sendInvite);
        findQuery.onSubmit(this::findClan);
        relationTarget.onSubmit(this::addRelation);
        // Enter does nothing here; a transfer always goes through the confirm button.
        transferTarget.onSubmit(() -> { });
    }

    /**
     * Refresh is deferred to the first layout rather than the constructor, and the started flag
     * keeps later layouts from re-requesting.
     */
    @Override protected void onLayout(int contentWidth, int contentHeight) {
        if (!started) { started = true; refresh(); }
    }

    // --- Roles ---

    // The server's owner/leader aliases all map to the same top role.
    private static String canonical(String role) {
        String r = role == null ? "" : role.toLowerCase().trim();
        return switch (r) {
            case "clan_owner", "owner", "org_owner", "admin" -> "clan_owner";
            case "co_leader", "co-leader", "coleader" -> "co_leader";
            case "commander" -> "commander";
            case "recruiter" -> "recruiter";
            default -> "member";
        };
    }

    /**
     * Display text for the badge, going through canonical so every alias shows the same label.
     */
    private static String roleLabel(String role) {
        return switch (canonical(role)) {
            case "clan_owner" -> "OWNER";
            case "co_leader" -> "CO-LEADER";
            case "commander" -> "COMMANDER";
            case "recruiter" -> "RECRUITER";
            default -> "MEMBER";
        };
    }

    /**
     * ARGB badge colors, one per canonical role.
     */
    private static int roleColor(String role) {
        return switch (canonical(role)) {
            case "clan_owner" -> 0xFFFBBF24;
            case "co_leader" -> 0xFFF97316;
            case "commander" -> 0xFF38BDF8;
            case "recruiter" -> 0xFF22C55E;
            default -> 0xFFA1A1AA;
        };
    }

    /**
     * Ranks roles in steps of 10, from 10 (member) to 50 (owner). Permission checks compare these
     * numbers, and the promote button relies on the step size.
     */
    private static int power(String role) {
        return switch (canonical(role)) {
            case "clan_owner" -> 50;
            case "co_leader" -> 40;
            case "commander" -> 30;
            case "recruiter" -> 20;
            default -> 10;
        };
    }

    /**
     * Finds the viewer by case-insensitive name among active entries only, so an invited entry
     * never grants a role. With no match, for example outside a clan, the viewer counts as
     * "member".
     */
    private String myRole() {
        String me = selfName();
        for (Member m : members) {
            if (m.name().equalsIgnoreCase(me) && "active".equals(m.status())) return canonical(m.role());
        }
        return "member";
    }

    /**
     * Capabilities by role: a recruiter (20) may invite but not kick; a commander (30) may manage
     * relations but not invite; co-leader (40) and owner (50) pass every check except "owner".
     * Unknown capability names give false.
     */
    private boolean can(String capability) {
        String role = myRole();
        return switch (capability) {
            case "invite" -> power(role) >= 40 || role.equals("recruiter");
            case "kick", "role", "color" -> power(role) >= 40;
            case "relations" -> power(role) >= 30;
            case "owner" -> role.equals("clan_owner");
            default -> false;
        };
    }

    /**
     * The owner and the viewer are never kickable. The owner may kick anyone else, while a
     * co-leader may only kick roles below 40 (commander, recruiter, member). Every other role gets
     * false.
     */
    private boolean canKick(Member target) {
        String actor = myRole();
        if (canonical(target.role()).equals("clan_owner") || target.name().equalsIgnoreCase(selfName())) return false;
        if (actor.equals("clan_owner")) return true;
        return actor.equals("co_leader") && power(target.role()) < 40;
    }

    /**
     * Role buttons need the "role" capability, an active target other than yourself, a target that
     * is not the owner, and a target ranked strictly below you. For example, a co-leader (40) may
     * change a commander (30) but not another co-leader.
     */
    private boolean canChangeRole(Member target) {
        if (!can("role") || target.name().equalsIgnoreCase(selfName())) return false;
        if (!"active".equals(target.status())) return false;
        return !canonical(target.role()).equals("clan_owner") && power(target.role()) < power(myRole());
    }

    // --- Loading ---

    private void refresh() {
        // Stamped before the request, so the 20-second poll in drawContent counts from the request
        // start, not its reply.
        lastRefresh = System.currentTimeMillis();
        // A successful status reply is parsed first. Then either relations are fetched (in a clan)
        // or pending invites are fetched (not in a clan, and only if parsing produced no error).
        AccountLinkClient.clanAction("status", null, null, null, null, null).thenAccept(result -> runOnMain(() -> {
            if (result.success()) {
                parseStatus(result.body());
                // A status error is not itself shown. The invites reply then decides loading and
                // loadError.
                if (inClan) {
                    AccountLinkClient.clanAction("relations", null, null, null, null, null)
                        .thenAccept(rel -> runOnMain(() -> parseRelations(rel)));
                } else if (loadError == null) {
                    AccountLinkClient.clanAction("pending_invites", null, null, null, null, null)
                        .thenAccept(inv -> runOnMain(() -> parseInvites(inv)));
                }
            } else {
                // After a failed status the clan view is wiped, so the screen falls back to the
                // outside tabs. loading stays true until parseInvites runs.
                inClan = false;
                clan = null;
                members = new ArrayList<>();
                relations = new ArrayList<>();
                AccountLinkClient.clanAction("pending_invites", null, null, null, null, null)
                    .thenAccept(inv -> runOnMain(() -> parseInvites(inv)));
            }
        }));
    }

    /**
     * Top-level "members" entries become active members with online state and server. A missing or
     * non-array field yields an empty list. Any malformed JSON lands in the catch and shows the
     * read error.
     */
    private void parseStatus(String body) {
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            clan = parseClan(root.getAsJsonObject("clan"));
            List<Member> list = new ArrayList<>();
            JsonArray array = root.has("members") && root.get("members").isJsonArray()
                ? root.getAsJsonArray("members") : new JsonArray();
            for (JsonElement element : array) {
                JsonObject m = element.getAsJsonObject();
                String server = str(m, "server");
                // An empty server string is stored as null, so the row later shows plain "online"
                // and no jump button.
                list.add(new Member(str(m, "name"), str(m, "role"), "active", bool(m, "online"),
                    server.isEmpty() ? null : server));
            }
            // Invited players come from the clan roster and are listed after the active members.
            if (clan != null) {
                for (Member m : clan.roster()) {
                    if ("invited".equals(m.status())) list.add(m);
                }
            }
            members = list;
            // Being in a clan means the reply carried a non-null "clan" object. parseClan returns
            // null when it is absent.
            inClan = clan != null;
            loading = false;
            loadError = null;
            // Clamps the shared tab index into the in-clan tab range when switching sets.
            if (inClan && tab >= IN_TABS.length) tab = 0;
        } catch (RuntimeException e) {
            loading = false;
            loadError = "Could not read the clan data.";
        }
    }

    /**
     * Roster entries keep their server-side status and default to offline with no server. A
     * missing or JSON-null "member_count" becomes 0.
     */
    private ClanCard parseClan(JsonObject c) {
        if (c == null) return null;
        List<Member> roster = new ArrayList<>();
        if (c.has("members") && c.get("members").isJsonArray()) {
            for (JsonElement element : c.getAsJsonArray("members")) {
                JsonObject m = element.getAsJsonObject();
                roster.add(new Member(str(m, "name"), str(m, "role"), str(m, "status"), false, null));
            }
        }
        return new ClanCard(str(c, "name"), str(c, "tag"), str(c, "color_hex"),
            c.has("member_count") && !c.get("member_count").isJsonNull() ? c.get("member_count").getAsInt() : 0,
            str(c, "created_at"), roster);
    }

    /**
     * On failure or a parse error the list is still assigned. It stays empty, or holds whatever
     * entries parsed before the exception, so stale relations never linger.
     */
    private void parseRelations(AccountLinkClient.SocialResult result) {
        List<Relation> list = new ArrayList<>();
        if (result.success()) {
            try {
                JsonObject root = JsonParser.parseString(result.body()).getAsJsonObject();
                if (root.has("relations") && root.get("relations").isJsonArray()) {
                    for (JsonElement element : root.getAsJsonArray("relations")) {
                        JsonObject r = element.getAsJsonObject();
                        list.add(new Relation(str(r, "relation_type"), str(r, "target_type"),
                            str(r, "name"), str(r, "tag"), parseTime(str(r, "expires_at"))));
                    }
                }
            } catch (RuntimeException ignored) { }
        }
        relations = list;
    }

    /**
     * This is the reply that ends loading when not in a clan. A failed reply sets loadError, using
     * the server's message when it is non-blank, which brings up the retry panel.
     */
    private void parseInvites(AccountLinkClient.SocialResult result) {
        loading = false;
        invites = new ArrayList<>();
        if (!result.success()) {
            loadError = result.error() == null || result.error().isBlank()
                ? "Could not load your clan data." : result.error();
            return;
        }
        loadError = null;
        try {
            // A null or blank body is treated as an empty object, giving no invites rather than a
            // parse error.
            JsonObject root = result.body() == null || result.body().isBlank()
                ? new JsonObject() : JsonParser.parseString(result.body()).getAsJsonObject();
            if (root.has("invites") && root.get("invites").isJsonArray()) {
                for (JsonElement element : root.getAsJsonArray("invites")) {
                    JsonObject i = element.getAsJsonObject();
                    invites.add(new Invite(str(i, "tag"), str(i, "name"), str(i, "invited_by")));
                }
            }
        } catch (RuntimeException ignored) { }
    }

    /**
     * Missing keys and JSON null both give "", so callers test isEmpty rather than null. A
     * non-primitive value throws from getAsString, which each caller catches as RuntimeException.
     */
    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /**
     * Missing or JSON-null keys read as false.
     */
    private static boolean bool(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    // Accepts timestamps with a space or 'T' separator and an offset written as +HH, +HHMM or +HH:MM,
    // and rewrites them into a form OffsetDateTime.parse understands.
    private static final Pattern TIME = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2})[ T](\\d{2}:\\d{2}:\\d{2})(\\.\\d+)?([+-]\\d{2})(?::?(\\d{2}))?");

    /**
     * Returns epoch milliseconds, or -1 for blank, unmatched or unparseable input. find is used,
     * so extra text around the timestamp is ignored. An offset of "+02" gets ":00" appended and
     * "+0530" becomes "+05:30". A space separator is replaced by 'T' before OffsetDateTime.parse.
     */
    private static long parseTime(String raw) {
        if (raw == null || raw.isBlank()) return -1;
        try {
            Matcher m = TIME.matcher(raw);
            if (!m.find()) return -1;
            String frac = m.group(3) == null ? "" : m.group(3);
            String canon = m.group(1) + "T" + m.group(2) + frac + m.group(4) + ":"
                    + (m.group(5) == null ? "00" : m.group(5));
            return OffsetDateTime.parse(canon).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Splits the time left into whole days, hours and minutes. 90061 seconds gives d=1, h=1, m=1
     * and "1d 1h left", while 3700 seconds gives "1h 1m left". Under a minute still shows "1m
     * left", and a passed expiry shows "ending".
     */
    private static String remaining(long expiresAt) {
        if (expiresAt < 0) return "permanent";
        long seconds = (expiresAt - System.currentTimeMillis()) / 1000;
        if (seconds <= 0) return "ending";
        long d = seconds / 86400;
        long h = (seconds % 86400) / 3600;
        long m = (seconds % 3600) / 60;
        if (d > 0) return d + "d " + h + "h left";
        if (h > 0) return h + "h " + m + "m left";
        return Math.max(1, m) + "m left";
    }

    // --- Feedback and confirmations ---

    private void say(String message, boolean error) {
        toast = message;
        toastError = error;
        toastUntil = time() + 4f;
    }

    /**
     * Handles every follow-up action: busy is held until the reply arrives. On success, the toast
     * and the optional after step run before refresh, so state set in after (such as inClan=false)
     * is in place when the new status request starts. Errors show the server message, or a generic
     * one when blank.
     */
    private void act(CompletableFuture<AccountLinkClient.SocialResult> future, String success, Runnable after) {
        busy = true;
        future.thenAccept(result -> runOnMain(() -> {
            busy = false;
            if (result.success()) {
                if (success != null) say(success, false);
                if (after != null) after.run();
                refresh();
            } else {
                say(result.error() == null || result.error().isBlank()
                    ? "That did not work." : result.error(), true);
            }
        }));
    }

    /** Runs immediately on the second click within a short window, otherwise arms. */
    private void confirmed(String id, Runnable action) {
        // Example: the first click on "kick:Bob" arms it for 3 seconds. A second click inside that
        // window runs the action and disarms. A click after the window, or on a different id, just
        // re-arms.
        if (id.equals(confirmId) && time() < confirmUntil) {
            confirmId = null;
            action.run();
        } else {
            confirmId = id;
            confirmUntil = time() + 3f;
        }
    }

    /**
     * Lets a button show its "SURE?" label while its id is armed and the window is open.
     */
    private boolean armed(String id) {
        return id.equals(confirmId) && time() < confirmUntil;
    }

    // --- Actions ---

    private void createClan() {
        // Tag, name and color are captured before the request, so edits during the request do not
        // change the success message.
        String tag = createTag.value().trim();
        String name = createName.value().trim();
        String color = PALETTE[createColor];
        busy = true;
        AccountLinkClient.clanAction("create", tag, name, null, null, null)
            .thenAccept(result -> runOnMain(() -> {
                if (!result.success()) {
                    busy = false;
                    say(result.error() == null || result.error().isBlank()
                        ? "Could not create the clan." : result.error(), true);
                    return;
                }
                // createColor is read again inside the callback, so a swatch clicked while the
                // create request is pending decides whether the color call is made. The color
                // string itself was captured before the request.
                if (createColor != 0) {
                    AccountLinkClient.clanAction("color", null, null, null, color, null)
                        .thenAccept(r -> runOnMain(() -> {
                            busy = false;
                            say("Clan [" + tag + "] created.", false);
                            tab = 0;
                            refresh();
                        }));
                } else {
                    busy = false;
                    say("Clan [" + tag + "] created.", false);
                    tab = 0;
                    refresh();
                }
            }));
    }

    /**
     * Blank input or missing invite permission returns without clearing the field. Otherwise the
     * field is cleared before the reply arrives.
     */
    private void sendInvite() {
        String player = inviteName.value().trim();
        if (player.isEmpty() || !can("invite")) return;
        inviteName.clear();
        act(AccountLinkClient.clanAction("invite", null, null, player, null, null),
            "Invited " + player + ".", null);
    }

    /**
     * The query goes in the last argument, so it can be a clan tag or a player name. busy is not
     * set, so searching never blocks other buttons.
     */
    private void findClan() {
        String query = findQuery.value().trim();
        if (query.isEmpty()) return;
        found = null;
        findMessage = "Searching...";
        AccountLinkClient.clanAction("info", null, null, null, null, query)
            .thenAccept(result -> runOnMain(() -> {
                // Failure shows the server message, or "No clan found." when it is blank. A
                // success whose body lacks a clan object also ends as "No clan found.".
                if (!result.success()) {
                    findMessage = result.error() == null || result.error().isBlank()
                        ? "No clan found." : result.error();
                    return;
                }
                try {
                    JsonObject root = JsonParser.parseString(result.body()).getAsJsonObject();
                    found = parseClan(root.getAsJsonObject("clan"));
                    findMessage = found == null ? "No clan found." : null;
                } catch (RuntimeException e) {
                    findMessage = "No clan found.";
                }
            }));
    }

    /**
     * Enemy relations carry a duration from DURATIONS. Allies send null. This uses the
     * eight-argument clanAction form, with the target in the sixth position.
     */
    private void addRelation() {
        String target = relationTarget.value().trim();
        if (target.isEmpty() || !can("relations")) return;
        relationTarget.clear();
        String action = relationEnemy ? "enemy_add" : "ally_add";
        String duration = relationEnemy ? DURATIONS[durationIndex] : null;
        act(AccountLinkClient.clanAction(action, null, null, null, null, target, null, duration),
            (relationEnemy ? "Marked " : "Allied with ") + target + (relationEnemy ? " as enemy." : "."), null);
    }

    // --- Draw ---

    @Override protected void drawContent() {
        // p holds the panel's x, y, width and height. compact selects the tighter spacing used
        // throughout this method.
        int[] p = panel(520, 410);
        int px = p[0], py = p[1], pw = p[2], ph = p[3];
        boolean compact = compact(ph);

        // Polls while the screen is drawn: in a clan, more than 20 seconds after the last refresh,
        // and with no action pending.
        if (inClan && System.currentTimeMillis() - lastRefresh > 20000 && !busy) refresh();

        int bx = px + 18;
        int by = py + (compact ? 10 : 14);
        int logoW = logo(bx, by, compact ? 1.2f : 1.5f);
        subtitle("CLAN", bx + logoW + 10, by + (compact ? 2 : 5));
        closeButton(px, py, pw);

        int y = py + (compact ? 30 : 40);

        if (loading) {
            spinner(px + pw / 2, py + ph / 2 - 6, 9, 0xFFF97316);
            textCentered("Loading your clan...", px + pw / 2, py + ph / 2 + 14, 0xFFA1A1AA);
            return;
        }
        if (loadError != null) {
            rrect(px + 18, y + 6, pw - 36, 34, 5, withAlpha(0xFFEF4444, 0.5f));
            rrect(px + 19, y + 7, pw - 38, 32, 4, 0xFF22100F);
            text(fit(loadError, pw - 60), px + 30, y + 19, 0xFFFCA5A5);
            // Retry sets loading first, so the spinner replaces the error until a new reply
            // arrives.
            button("retry", px + 18, y + 50, 100, 24, "TRY AGAIN", Style.SECONDARY, true, () -> {
                loading = true;
                refresh();
            });
            return;
        }

        if (inClan && clan != null) {
            y = drawBanner(px + 18, y, pw - 36, compact);
        }

        // Tabs
        int tabCount = 3;
        // Cloned so the count suffixes never get written into the shared static arrays. Without
        // the clone, the labels would keep growing across frames.
        String[] labels = inClan ? IN_TABS.clone() : OUT_TABS.clone();
        if (inClan) {
            labels[0] = "MEMBERS " + countActive();
            labels[1] = "RELATIONS " + relations.size();
        } else if (!invites.isEmpty()) {
            labels[1] = "INVITES " + invites.size();
        }
        int tabH = compact ? 18 : 22;
        segmented("tabs", px + 18, y, Math.min(pw - 36, 330), tabH, labels, Math.min(tab, tabCount - 1), null,
            i -> { tab = i; clearInputFocus(); confirmId = null; });
        y += tabH + (compact ? 8 : 10);

        int bodyTop = y;
        int bodyBottom = py + ph - 14;
        rect(px + 14, bodyTop - 5, pw - 28, 1, 0x22FFFFFF);

        // While a toast shows, the body area is cut by 24 pixels, so lists and scroll regions end
        // above the toast drawn at ph-34.
        if (toast != null && time() < toastUntil) bodyBottom -= 24;

        if (inClan) {
            switch (tab) {
                case 0 -> drawMembers(px + 14, bodyTop, px + pw - 14, bodyBottom);
                case 1 -> drawRelations(px + 14, bodyTop, px + pw - 14, bodyBottom);
                default -> drawManage(px + 14, bodyTop, px + pw - 14, bodyBottom);
            }
        } else {
            switch (tab) {
                case 0 -> drawCreate(px + 14, bodyTop, px + pw - 14, bodyBottom);
                case 1 -> drawInvites(px + 14, bodyTop, px + pw - 14, bodyBottom);
                default -> drawFind(px + 14, bodyTop, px + pw - 14, bodyBottom);
            }
        }

        // Toast
        if (toast != null && time() < toastUntil) {
            int ty = py + ph - 34;
            int color = toastError ? 0xFFEF4444 : 0xFF22C55E;
            rrect(px + 18, ty, pw - 36, 20, 5, withAlpha(color, 0.55f));
            rrect(px + 19, ty + 1, pw - 38, 18, 4, toastError ? 0xFF22100F : 0xFF0F2016);
            text(fit(toast, pw - 60), px + 28, ty + 6, toastError ? 0xFFFCA5A5 : 0xFF86EFAC);
        }
        drawDuelPicker(px, py, pw, ph);
    }

    /**
     * Counts only active members. Invited roster entries are excluded from tab labels, the banner
     * and the disband check.
     */
    private int countActive() {
        int n = 0;
        for (Member m : members) if ("active".equals(m.status())) n++;
        return n;
    }

    // --- Banner ---

    private int drawBanner(int x, int y, int w, boolean compact) {
        int h = compact ? 26 : 34;
        int color = parseColor(clan.color(), 0xFFF97316);
        glow(x, y, w, h, 5, color, 0.4f);
        rrect(x, y, w, h, 5, withAlpha(color, 0.7f));
        rrect(x + 1, y + 1, w - 2, h - 2, 4, 0xFF14141B);
        rect(x + 1, y + 5, 3, h - 10, color);

        String tag = "[" + clan.tag() + "]";
        textScaled(tag, x + 12, y + (compact ? 8 : 9), color, compact ? 1.0f : 1.2f);
        int tagW = Math.round(textWidth(tag) * (compact ? 1.0f : 1.2f));
        text(fit(clan.name(), w - tagW - 190), x + 20 + tagW, y + (compact ? 9 : 12), 0xFFF4F4F5);

        int bx = x + w - 10;
        String role = roleLabel(myRole());
        int rw = textWidth(role) + 10;
        badge(bx - rw, y + (h - 11) / 2, role, roleColor(myRole()));
        String count = countActive() + "/" + MAX_MEMBERS + " members";
        textRight(count, bx - rw - 10, y + (h - 8) / 2, 0xFFA1A1AA);
        return y + h + (compact ? 8 : 10);
    }

    /**
     * Accepts six hex digits with or without '#'. For example "#22c55e" becomes 0xFF22C55E, while
     * "abc", an empty string or non-hex text returns the fallback.
     */
    private static int parseColor(String hex, int fallback) {
        try {
            String h = hex == null ? "" : hex.trim();
            if (h.startsWith("#")) h = h.substring(1);
            if (h.length() != 6) return fallback;
            return 0xFF000000 | Integer.parseInt(h, 16);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // --- Create ---

    private void drawCreate(int x1, int y1, int x2, int y2) {
        int w = x2 - x1;
        int left = x1 + 4;
        // Form column width, capped at 250 pixels and half the area otherwise. The preview only
        // appears when at least 120 pixels remain to its right.
        int colW = Math.min(250, w / 2 - 10);
        int y = y1 + 2;

        text("CLAN TAG", left, y, 0xFFA1A1AA);
        text("2-8 letters or numbers", left + colW - textWidth("2-8 letters or numbers"), y, 0xFF71717A);
        textInput("ctag", createTag, left, y + 11, colW, 22, "e.g. ELO");
        y += 40;

        text("CLAN NAME", left, y, 0xFFA1A1AA);
        text("2-40 characters", left + colW - textWidth("2-40 characters"), y, 0xFF71717A);
        textInput("cname", createName, left, y + 11, colW, 22, "e.g. WelmeBex Elite");
        y += 40;

        // Color palette.
        text("COLOR", left, y, 0xFFA1A1AA);
        // Eight swatches with seven 6-pixel gaps: 42 pixels of gaps are taken out first. With
        // colW=250 each swatch is (250-42)/8 = 26 pixels.
        int sw = (colW - 42) / 8;
        for (int i = 0; i < PALETTE.length; i++) {
            int sx = left + i * (sw + 6);
            int col = parseColor(PALETTE[i], 0xFFF97316);
            boolean selected = i == createColor;
            boolean hovered = isHover(sx, y + 11, sw, sw);
            float hv = anim("pal" + i, hovered || selected);
            if (selected) glow(sx, y + 11, sw, sw, 4, col, 0.8f);
            rrect(sx - 1, y + 10, sw + 2, sw + 2, 4, selected ? 0xFFFFFFFF : mix(0xFF2A2A35, 0xFF9CA3AF, hv));
            rrect(sx, y + 11, sw, sw, 3, col);
            int index = i;
            // index is a per-iteration copy, so each swatch sets its own palette entry.
            region(sx, y + 11, sw, sw, () -> createColor = index, null);
        }
        y += 11 + sw + 12;

        String tag = createTag.value().trim();
        String name = createName.value().trim();
        // Only the minimum length of 2 is checked here. The TextInput modes and limits shape the
        // rest, and the server decides the final answer.
        boolean valid = tag.length() >= 2 && name.length() >= 2;
        // The button is pinned at least 28 pixels above the area bottom when the form is taller
        // than the area.
        button("create", left, Math.min(y, y2 - 28), colW, 26, busy ? "CREATING..." : "CREATE CLAN",
            Style.PRIMARY, valid && !busy, this::createClan);
        int rx = left + colW + 20;
        int rw = x2 - rx - 4;
        if (rw >= 120) {
            int color = parseColor(PALETTE[createColor], 0xFFF97316);
            text("PREVIEW", rx, y1 + 2, 0xFFA1A1AA);
            int ph = 70;
            glow(rx, y1 + 14, rw, ph, 6, color, 0.5f);
            rrect(rx, y1 + 14, rw, ph, 6, withAlpha(color, 0.7f));
            rrect(rx + 1, y1 + 15, rw - 2, ph - 2, 5, 0xFF14141B);
            rect(rx + 1, y1 + 22, 3, ph - 16, color);
            String shownTag = "[" + (tag.isEmpty() ? "TAG" : tag) + "]";
            textScaled(shownTag, rx + 14, y1 + 24, color, 1.5f);
            text(fit(name.isEmpty() ? "Your clan name" : name, rw - 24), rx + 14, y1 + 46,
                name.isEmpty() ? 0xFF71717A : 0xFFF4F4F5);
            text("1 member  ·  you are the owner", rx + 14, y1 + 62, 0xFFA1A1AA);

            text("What you can do as owner:", rx, y1 + ph + 28, 0xFFA1A1AA);
            String[] perks = {"Invite and promote members", "Set allies and enemies", "Change the clan color"};
            for (int i = 0; i < perks.length; i++) {
                dot(rx + 3, y1 + ph + 45 + i * 13, 0xFF22C55E, false);
                text(perks[i], rx + 12, y1 + ph + 41 + i * 13, 0xFFF4F4F5);
            }
        }
    }

    // --- Invites (outside a clan) ---

    private void drawInvites(int x1, int y1, int x2, int y2) {
        int w = x2 - x1;
        // With no invites, a button is shown that switches to the create tab.
        if (invites.isEmpty()) {
            textCentered("No pending invites", (x1 + x2) / 2, y1 + 36, 0xFFF4F4F5);
            textCentered("When a clan invites you, it shows up here.", (x1 + x2) / 2, y1 + 51, 0xFF71717A);
            button("tocreate", (x1 + x2) / 2 - 70, y1 + 70, 140, 24, "CREATE YOUR OWN", Style.SECONDARY,
                true, () -> tab = 0);
            return;
        }
        int rowH = 34;
        int gap = 4;
        int scroll = beginScroll("invites", x1, y1, x2, y2);
        for (int i = 0; i < invites.size(); i++) {
            Invite invite = invites.get(i);
            // Rows are placed by index and shifted by the scroll offset. endScroll gets the full
            // content height, rows times 38 plus 4.
            int y = y1 + 2 + i * (rowH + gap) - scroll;
            boolean hovered = isHover(x1, y, w - 6, rowH);
            float hv = anim("inv" + i, hovered);
            rrect(x1, y, w - 6, rowH, 5, mix(0xFF2B2B36, 0xFF3A3A46, hv));
            rrect(x1 + 1, y + 1, w - 8, rowH - 2, 4, mix(0xFF16161D, 0xFF1E1E28, hv));
            textScaled("[" + invite.tag() + "]", x1 + 12, y + 7, 0xFFF97316, 1.2f);
            text(fit(invite.name(), w - 300), x1 + 14 + Math.round(textWidth("[" + invite.tag() + "]") * 1.2f), y + 9, 0xFFF4F4F5);
            text("invited by " + invite.invitedBy(), x1 + 12, y + 21, 0xFFA1A1AA);
            // Accepting also sends the view back to tab 0. Because after runs before refresh, the
            // in-clan set then opens on its members tab.
            button("acc" + i, x1 + w - 150, y + 5, 68, rowH - 10, "ACCEPT", Style.SUCCESS, !busy,
                () -> act(AccountLinkClient.clanAction("accept", invite.tag(), null, null, null, null),
                    "Joined [" + invite.tag() + "].", () -> tab = 0));
            button("dec" + i, x1 + w - 76, y + 5, 66, rowH - 10, "DECLINE", Style.DANGER, !busy,
                () -> act(AccountLinkClient.clanAction("decline", invite.tag(), null, null, null, null),
                    "Declined.", null));
        }
        endScroll("invites", invites.size() * (rowH + gap) + 4);
    }

    // --- Find ---

    private void drawFind(int x1, int y1, int x2, int y2) {
        int w = x2 - x1;
        textInput("find", findQuery, x1 + 4, y1 + 2, w - 100, 24, "Clan tag or player name");
        button("findbtn", x1 + w - 90, y1 + 2, 86, 24, "SEARCH", Style.PRIMARY, !findQuery.value().isBlank(), this::findClan);

        int y = y1 + 36;
        // A message starting with "Searching" is drawn grey. Any other message is an error and is
        // drawn red.
        if (found == null) {
            textCentered(findMessage == null ? "Look up any clan by its tag or by one of its players." : findMessage,
                (x1 + x2) / 2, y + 20, findMessage != null && !findMessage.startsWith("Searching") ? 0xFFFCA5A5 : 0xFF71717A);
            return;
        }
        int color = parseColor(found.color(), 0xFFF97316);
        glow(x1 + 4, y, w - 8, 52, 6, color, 0.4f);
        rrect(x1 + 4, y, w - 8, 52, 6, withAlpha(color, 0.7f));
        rrect(x1 + 5, y + 1, w - 10, 50, 5, 0xFF14141B);
        rect(x1 + 5, y + 8, 3, 36, color);
        textScaled("[" + found.tag() + "]", x1 + 16, y + 9, color, 1.4f);
        text(fit(found.name(), w - 190), x1 + 24 + Math.round(textWidth("[" + found.tag() + "]") * 1.4f), y + 12, 0xFFF4F4F5);
        text(found.members() + " members", x1 + 16, y + 34, 0xFFA1A1AA);
        // Only the first ten characters of the creation time are shown.
        if (!found.created().isEmpty()) textRight("created " + found.created().substring(0, Math.min(10, found.created().length())), x1 + w - 16, y + 34, 0xFF71717A);

        // Active roster members with their roles, as far as the area has room.
        y += 62;
        text("ROSTER", x1 + 6, y, 0xFFA1A1AA);
        y += 12;
        int shown = 0;
        for (Member m : found.roster()) {
            // Skips non-active entries and any that would overflow the area bottom. The loop keeps
            // going but draws nothing more once the area is full.
            if (!"active".equals(m.status()) || y + 14 > y2) continue;
            text(fit(m.name(), 150), x1 + 10, y, 0xFFF4F4F5);
            badge(x1 + 170, y - 2, roleLabel(m.role()), roleColor(m.role()));
            y += 15;
            shown++;
        }
        if (shown == 0) text("No public roster available.", x1 + 10, y, 0xFF71717A);
    }

    // --- Members ---

    private void drawMembers(int x1, int y1, int x2, int y2) {
        int w = x2 - x1;
        int listTop = y1;
        // Only players with invite permission get the invite bar, which pushes the list down 30
        // pixels.
        if (can("invite")) {
            int btnW = 80;
            textInput("invite", inviteName, x1 + 4, y1 + 1, w - btnW - 16, 22, "Invite a player by name...");
            button("invbtn", x1 + w - btnW - 8, y1 + 1, btnW, 22, "INVITE", Style.PRIMARY, !inviteName.value().isBlank() && !busy, this::sendInvite);
            listTop = y1 + 30;
        }
        // duelStrip returns the height it used, and that height is added to the list top.
        listTop += duelStrip(x1 + 4, listTop - 2, w - 12);

        int rowH = 32;
        int gap = 4;
        List<Member> active = new ArrayList<>();
        List<Member> invited = new ArrayList<>();
        // Anything not "active" goes to the pending section, including statuses other than
        // "invited".
        for (Member m : members) ("active".equals(m.status()) ? active : invited).add(m);
        // Sort by role, then online, then name.
        active.sort((a, b) -> {
            if (power(b.role()) != power(a.role())) return power(b.role()) - power(a.role());
            if (a.online() != b.online()) return a.online() ? -1 : 1;
            return a.name().compareToIgnoreCase(b.name());
        });

        int total = active.size() + invited.size();
        int scroll = beginScroll("members", x1, listTop, x2, y2);
        int y = listTop + 2 - scroll;
        for (Member m : active) {
            drawMemberRow(m, x1, y, w - 6, rowH);
            y += rowH + gap;
        }
        if (!invited.isEmpty()) {
            text("PENDING INVITES (" + invited.size() + ")", x1 + 6, y + 4, 0xFFA1A1AA);
            y += 18;
            for (Member m : invited) {
                drawInvitedRow(m, x1, y, w - 6, rowH - 6);
                y += rowH - 2;
            }
        }
        // y already has the scroll offset subtracted, so adding it back gives the full content
        // height for the scroll region.
        endScroll("members", y + scroll - listTop + 4);
        if (total == 0) textCentered("No members yet.", (x1 + x2) / 2, listTop + 30, 0xFF71717A);
    }

    /**
     * Action buttons are packed from the right edge inward, each shrinking rightEdge. The role
     * badge then sits left of them, but never left of x+160, so it cannot cover the name and
     * status.
     */
    private void drawMemberRow(Member m, int x, int y, int w, int h) {
        boolean hovered = isHover(x, y, w, h);
        float hv = anim("mem:" + m.name(), hovered);
        rrect(x, y, w, h, 5, mix(0xFF2B2B36, 0xFF3A3A46, hv));
        rrect(x + 1, y + 1, w - 2, h - 2, 4, mix(0xFF16161D, 0xFF1E1E28, hv));
        avatar(x + 6, y + 6, 20, m.name(), m.online());
        text(fit(m.name(), 120), x + 34, y + 7, m.name().equalsIgnoreCase(selfName()) ? 0xFFFBBF24 : 0xFFF4F4F5);
        dot(x + 38, y + 23, m.online() ? 0xFF22C55E : 0xFF71717A, m.online());
        text(m.online() ? (m.server() != null ? fit(m.server(), 120) : "online") : "offline", x + 46, y + 19,
            m.online() ? 0xFF22C55E : 0xFF71717A);

        int rightEdge = x + w - 8;
        if (canKick(m)) {
            boolean armed = armed("kick:" + m.name());
            // Kicking uses the two-click confirmation keyed by member name, so arming one row
            // never confirms another.
            button("kick:" + m.name(), rightEdge - 52, y + 5, 52, h - 10, armed ? "SURE?" : "KICK", Style.DANGER, !busy,
                () -> confirmed("kick:" + m.name(), () -> act(AccountLinkClient.clanAction("kick", null, null, m.name(), null, null),
                    m.name() + " was removed.", null)));
            rightEdge -= 58;
        }
        if (canChangeRole(m)) {
            // Demote is disabled for plain members, who are already the lowest role.
            button("down:" + m.name(), rightEdge - 22, y + 5, 22, h - 10, "v", Style.SECONDARY,
                !busy && !canonical(m.role()).equals("member"),
                () -> act(AccountLinkClient.clanAction("demote", null, null, m.name(), null, null),
                    m.name() + " was demoted.", null));
            // Promote is enabled only when the next role up (+10) stays below the viewer's power.
            // A co-leader (40) can promote a recruiter (20) to commander (30), but not a commander
            // to 40.
            button("up:" + m.name(), rightEdge - 48, y + 5, 22, h - 10, "^", Style.SECONDARY,
                !busy && power(m.role()) + 10 < power(myRole()),
                () -> act(AccountLinkClient.clanAction("promote", null, null, m.name(), null, null),
                    m.name() + " was promoted.", null));
            rightEdge -= 54;
        }
        // Jump needs an online member with a real server name. "Singleplayer", "Unknown" and blank
        // names are skipped.
        if (m.online() && m.server() != null && !m.server().isBlank() && !"Singleplayer".equals(m.server()) && !"Unknown".equals(m.server())) {
            button("jump:" + m.name(), rightEdge - 44, y + 5, 44, h - 10, "JUMP", Style.SUCCESS, true,
                () -> EventManager.connectToServer(m.server(), "Jump"));
            rightEdge -= 50;
        }
        if (m.online() && "active".equals(m.status()) && !m.name().equalsIgnoreCase(selfName())) {
            button("duel:" + m.name(), rightEdge - 44, y + 5, 44, h - 10, "DUEL", Style.PRIMARY, !busy,
                () -> openDuelPicker(m.name()));
            rightEdge -= 50;
        }

        String label = roleLabel(m.role());
        int bw = textWidth(label) + 10;
        badge(Math.max(x + 160, rightEdge - bw - 4), y + 10, label, roleColor(m.role()));
    }

    /**
     * Canceling a pending invite sends the same "kick" action as removing a member, and needs the
     * "kick" capability (power 40 or more).
     */
    private void drawInvitedRow(Member m, int x, int y, int w, int h) {
        rrect(x, y, w, h, 5, 0xFF22222B);
        rrect(x + 1, y + 1, w - 2, h - 2, 4, 0xFF15151C);
        text(fit(m.name(), 150), x + 12, y + (h - 8) / 2, 0xFFA1A1AA);
        text("invited, waiting", x + 170, y + (h - 8) / 2, 0xFF71717A);
        if (can("kick")) {
            button("cancel:" + m.name(), x + w - 78, y + 3, 70, h - 6, "CANCEL", Style.SECONDARY, !busy,
                () -> act(AccountLinkClient.clanAction("kick", null, null, m.name(), null, null),
                    "Invite to " + m.name() + " canceled.", null));
        }
    }

    /** Skin head when one is available, otherwise a colored tile with the name's initial. */
    private void avatar(int x, int y, int size, String name, boolean online) {
        if (name != null && head(name, x, y, size)) {
            if (!online) rect(x, y, size, size, 0x88101018);
            return;
        }
        // Builds an HSV color from the name's hash. hash%360 is the hue in degrees, h6 is its
        // 60-degree sector, and f is the fraction within it. For hash%360=100, h6=1 and f≈0.67, so
        // red=q, green=v, blue=p. Offline players get the darker value 0.45 instead of 0.85.
        int hash = Math.abs((name == null ? "?" : name).hashCode());
        int h6 = (hash % 360) * 6 / 360;
        float f = ((hash % 360) * 6f / 360f) - h6;
        float v = online ? 0.85f : 0.45f, s = 0.55f;
        float p = v * (1 - s), q = v * (1 - f * s), t = v * (1 - (1 - f) * s);
        float r, g, b;
        switch (h6 % 6) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        rrect(x, y, size, size, 4, 0xFF000000 | ((int) (r * 255) << 16) | ((int) (g * 255) << 8) | (int) (b * 255));
        vgradient(x + 1, y + 1, size - 2, size / 2, 0x33FFFFFF, 0x00FFFFFF);
        textCentered(name == null || name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(),
            x + size / 2, y + (size - 8) / 2 + 1, 0xFFFFFFFF);
    }

    // --- Relations ---

    private void drawRelations(int x1, int y1, int x2, int y2) {
        int w = x2 - x1;
        int listTop = y1;
        // Viewers below commander see the lists read-only, without the add form or remove buttons.
        boolean manage = can("relations");
        if (manage) {
            int btnW = 70;
            textInput("rel", relationTarget, x1 + 4, y1 + 1, w - btnW - 150, 22, "Clan tag or player name");
            segmented("reltype", x1 + w - btnW - 140, y1 + 1, 128, 22, new String[]{"ALLY", "ENEMY"},
                relationEnemy ? 1 : 0, null, i -> relationEnemy = i == 1);
            button("reladd", x1 + w - btnW - 8, y1 + 1, btnW, 22, "ADD", Style.PRIMARY, !relationTarget.value().isBlank() && !busy, this::addRelation);
            listTop = y1 + 28;
            // The duration row only appears while ENEMY is selected, since allies are sent without
            // a duration.
            if (relationEnemy) {
                text("DURATION", x1 + 6, listTop + 5, 0xFFA1A1AA);
                segmented("dur", x1 + 70, listTop, 168, 18, DURATION_LABELS, durationIndex, null, i -> durationIndex = i);
                text("enemies expire automatically", x1 + 248, listTop + 5, 0xFF71717A);
                listTop += 24;
            }
            listTop += 4;
        }

        List<Relation> allies = new ArrayList<>();
        List<Relation> enemies = new ArrayList<>();
        // Any type other than "enemy" is listed under allies.
        for (Relation r : relations) ("enemy".equals(r.type()) ? enemies : allies).add(r);

        int rowH = 26;
        int gap = 3;
        int scroll = beginScroll("relations", x1, listTop, x2, y2);
        int y = listTop + 2 - scroll;
        y = relationSection("ALLIES", allies, 0xFF22C55E, x1, y, w - 6, rowH, gap, manage, "ally_remove");
        y += 8;
        y = relationSection("ENEMIES", enemies, 0xFFEF4444, x1, y, w - 6, rowH, gap, manage, "enemy_remove");
        endScroll("relations", y + scroll - listTop + 4);
    }

    /**
     * Returns the y after the last row, or after the empty-state line, so the next section and the
     * scroll height follow on.
     */
    private int relationSection(String title, List<Relation> list, int color, int x, int y, int w, int rowH, int gap, boolean manage, String removeAction) {
        text(title + " (" + list.size() + ")", x + 6, y, color);
        y += 13;
        if (list.isEmpty()) {
            text(title.equals("ALLIES") ? "No allies yet." : "No enemies right now.", x + 10, y + 4, 0xFF71717A);
            return y + 18;
        }
        for (Relation r : list) {
            boolean clanTarget = "clan".equals(r.targetType());
            String label = clanTarget ? "[" + r.tag() + "] " + r.name() : r.name();
            rrect(x, y, w, rowH, 5, mix(0xFF2B2B36, withAlpha(color, 1f), 0.15f));
            rrect(x + 1, y + 1, w - 2, rowH - 2, 4, 0xFF16161D);
            rect(x + 1, y + 5, 3, rowH - 10, color);
            // Label and badge are both limited to w-260, so the badge never runs into the timer or
            // remove button.
            text(fit(label, w - 260), x + 12, y + (rowH - 8) / 2, 0xFFF4F4F5);
            badge(x + 12 + Math.min(textWidth(label), w - 260) + 8, y + (rowH - 11) / 2,
                clanTarget ? "CLAN" : "PLAYER", 0xFFA1A1AA);
            textRight(remaining(r.expiresAtEpoch()), x + w - (manage ? 78 : 10), y + (rowH - 8) / 2,
                r.expiresAtEpoch() < 0 ? 0xFF71717A : 0xFFFBBF24);
            if (manage) {
                // Removal targets a clan by its tag and a player by name. The button id includes
                // the action and the query, so ally and enemy rows stay distinct.
                String query = clanTarget ? r.tag() : r.name();
                button("rm:" + removeAction + query, x + w - 66, y + 3, 60, rowH - 6, "REMOVE", Style.SECONDARY, !busy,
                    () -> act(AccountLinkClient.clanAction(removeAction, null, null, null, null, query),
                        "Removed " + query + ".", null));
            }
            y += rowH + gap;
        }
        return y;
    }

    // --- Manage ---

    private void drawManage(int x1, int y1, int x2, int y2) {
        int w = x2 - x1;
        int scroll = beginScroll("manage", x1, y1, x2, y2);
        int y = y1 + 2 - scroll;
        int left = x1 + 6;

        text("CLAN COLOR", left, y, 0xFFA1A1AA);
        y += 12;
        if (can("color")) {
            int sw = 22;
            int current = parseColor(clan.color(), 0xFFF97316);
            for (int i = 0; i < PALETTE.length; i++) {
                int sx = left + i * (sw + 8);
                int col = parseColor(PALETTE[i], 0xFFF97316);
                // Compares only the RGB bits, so the clan's current color marks its swatch
                // whatever alpha parseColor added.
                boolean selected = (col & 0xFFFFFF) == (current & 0xFFFFFF);
                boolean hovered = isHover(sx, y, sw, sw);
                float hv = anim("mpal" + i, hovered || selected);
                if (selected) glow(sx, y, sw, sw, 4, col, 0.8f);
                rrect(sx - 1, y - 1, sw + 2, sw + 2, 4, selected ? 0xFFFFFFFF : mix(0xFF2A2A35, 0xFF9CA3AF, hv));
                rrect(sx, y, sw, sw, 3, col);
                String hex = PALETTE[i];
                // A color swatch sends its change right away, without a confirmation click.
                region(sx, y, sw, sw, () -> act(AccountLinkClient.clanAction("color", null, null, null, hex, null),
                    "Color changed.", null), null);
            }
            y += sw + 14;
        } else {
            text("Only the owner and co-leaders can change the color.", left, y, 0xFF71717A);
            y += 20;
        }

        if (can("owner")) {
            text("TRANSFER OWNERSHIP", left, y, 0xFFA1A1AA);
            y += 12;
            textInput("transfer", transferTarget, left, y, w - 190, 22, "New owner (must be a member)");
            boolean armed = armed("transfer");
            button("transferbtn", left + w - 180, y, 160, 22, armed ? "SURE? CLICK AGAIN" : "TRANSFER", Style.SECONDARY,
                !transferTarget.value().isBlank() && !busy, () -> confirmed("transfer", () -> {
                    String target = transferTarget.value().trim();
                    transferTarget.clear();
                    act(AccountLinkClient.clanAction("transfer", null, null, target, null, null),
                        target + " is the new owner.", null);
                }));
            y += 32;
        }

        boolean owner = can("owner");
        // The viewer is assumed to be one of the active members. An owner with others > 0 cannot
        // disband, and the button is disabled.
        int others = countActive() - 1;
        text(owner ? "DISBAND CLAN" : "LEAVE CLAN", left, y, 0xFFFCA5A5);
        y += 12;
        if (owner && others > 0) {
            text("You can only disband when you are alone. Transfer ownership or kick the other members first.", left, y + 2, 0xFF71717A);
            y += 18;
        } else {
            text(owner ? "This deletes the clan for good." : "You can rejoin only when someone invites you again.", left, y + 2, 0xFF71717A);
            y += 16;
        }
        String id = owner ? "disband" : "leave";
        boolean armed = armed(id);
        // Owners and members both send "leave"; only the labels and toast differ. On success the
        // after step resets to tab 0 and clears inClan before refresh fetches the new state.
        button(id, left, y, 190, 24, armed ? "SURE? CLICK AGAIN" : (owner ? "DISBAND CLAN" : "LEAVE CLAN"),
            Style.DANGER, !busy && !(owner && others > 0), () -> confirmed(id, () -> act(
                AccountLinkClient.clanAction("leave", null, null, null, null, null),
                owner ? "Clan disbanded." : "You left the clan.", () -> { tab = 0; inClan = false; })));
        y += 36;

        // y has the scroll offset removed, so adding it back gives the content height for the
        // scroll region.
        endScroll("manage", y + scroll - y1);
    }
}
