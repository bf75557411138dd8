/*
 * Shows a paged list of friends or clan members fetched through AccountLinkClient, with a text
 * field to add a friend or invite a player to the clan. In clan mode, a failed status request
 * falls back to a list of pending invites, and each invite gets hand-drawn Accept and Decline hit
 * areas. Every async callback is passed to Minecraft.execute before it touches any field, so
 * screen state is only changed on the client thread. computeLayout sets the row and button sizes.
 * Rendering and mouseClicked then repeat the same geometry, so clicks land on the rows and buttons
 * as they are drawn. An online entry on a joinable server gets a Jump button that connects to that
 * server.
 */
package net.landavan.welmebex.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.landavan.welmebex.client.AccountLinkClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class SocialScreen extends Screen {
    /**
     * Pixel height of a row at full size. computeLayout also divides by it to see how many rows
     * fit.
     */
    private static final int MAX_ENTRY_HEIGHT = 22;

    private final Screen parent;
    private final boolean clanMode;
    /**
     * Zero-based page index into whichever list is showing. The Next button and parseResult keep
     * it within the last page.
     */
    private int page = 0;
    private List<SocialEntry> entries = new ArrayList<>();
    private List<ClanInviteEntry> inviteEntries = new ArrayList<>();
    /**
     * Picks the list used by both rendering and click handling. Only parseInvitesResult sets it to
     * true, and every fetchData resets it.
     */
    private boolean showingInvites = false;
    /**
     * Starts true, so the first frames show "Loading..." until the first response is parsed.
     */
    private boolean loading = true;
    /**
     * While non-null, the list is replaced by this red message and list clicks are ignored. Only
     * fetchData clears it.
     */
    private String errorMessage = null;
    private EditBox inputField;
    /**
     * These three defaults are overwritten by computeLayout before any widget or row uses them.
     */
    private int entriesPerPage = 6;
    private int entryH = MAX_ENTRY_HEIGHT;
    private int btnH = 20;

    public SocialScreen(Screen parent, boolean clanMode) {
        super(Component.literal(clanMode ? "Clan" : "Friends"));
        this.parent = parent;
        this.clanMode = clanMode;
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        int bottomY = this.height - 30;

        // Must run before the buttons are built, because btnH sets their height.
        computeLayout();

        addRenderableWidget(Button.builder(Component.literal("Back"), b -> this.minecraft.setScreenAndShow(parent))
                .bounds(cx - 150, bottomY, 60, btnH).build());

        addRenderableWidget(Button.builder(Component.literal("< Prev"), b -> {
            if (page > 0) page--;
        }).bounds(cx - 80, bottomY, 60, btnH).build());

        addRenderableWidget(Button.builder(Component.literal("Next >"), b -> {
            int total = showingInvites ? inviteEntries.size() : entries.size();
            // Empty lists give (-1)/6 = 0 under Java's truncating division, so the max keeps the
            // result at zero. For 13 entries at 6 per page, (12)/6 = 2 gives pages 0 to 2.
            int maxPage = Math.max(0, (total - 1) / entriesPerPage);
            if (page < maxPage) page++;
        }).bounds(cx - 10, bottomY, 60, btnH).build());

        addRenderableWidget(Button.builder(Component.literal("Refresh"), b -> fetchData())
                .bounds(cx + 60, bottomY, 70, btnH).build());

        int inputY = bottomY - 28;
        // The field is two pixels shorter than a button, with a minimum of 12.
        inputField = new EditBox(this.font, cx - 100, inputY, 150, Math.max(12, btnH - 2), Component.empty());
        inputField.setHint(Component.literal(clanMode ? "Player to invite..." : "Player to add..."));
        // Sixteen characters is the Minecraft player-name limit.
        inputField.setMaxLength(16);
        addRenderableWidget(inputField);

        addRenderableWidget(Button.builder(Component.literal(clanMode ? "Invite" : "Add"), b -> sendRequest())
                .bounds(cx + 55, inputY, 50, Math.max(12, btnH - 2)).build());

        fetchData();
    }

    /**
     * Reserves 80 pixels for the title and bottom controls, then fits 3 to 6 rows into the rest.
     * At height 200, (200-80)/22 = 5 rows; the scale is 5/6, giving entryH (int)18.3 = 18 and btnH
     * 16. At height 100 only 0 rows fit, so the floor of 3 gives scale 0.5, and entryH and btnH
     * both rise from their scaled values to the minimum of 14. At height 300, 10 rows fit, so the
     * page is capped at 6 with full sizes.
     */
    private void computeLayout() {
        int listArea = this.height - 80;
        int fitEntries = Math.max(3, listArea / MAX_ENTRY_HEIGHT);
        entriesPerPage = Math.min(6, fitEntries);
        if (fitEntries < 6) {
            double scale = (double) fitEntries / 6.0;
            entryH = Math.max(14, (int) (MAX_ENTRY_HEIGHT * scale));
            btnH = Math.max(14, (int) (20 * scale));
        } else {
            entryH = MAX_ENTRY_HEIGHT;
            btnH = 20;
        }
    }

    /**
     * Clears both lists and any error before each request, so stale rows never mix with new ones.
     * It also always switches back to the member or friend view.
     */
    private void fetchData() {
        loading = true;
        errorMessage = null;
        entries.clear();
        inviteEntries.clear();
        showingInvites = false;

        if (clanMode) {
            // The null arguments leave the other clan action parameters unset. For the fallback
            // path, loading stays true until the invite list is parsed.
            AccountLinkClient.clanAction("status", null, null, null, null, null)
                    .thenAccept(r -> Minecraft.getInstance().execute(() -> {
                        if (r.success()) {
                            parseResult(r);
                        } else {
                            // Not in a clan: fall back to listing pending invites
                            AccountLinkClient.clanAction("pending_invites", null, null, null, null, null)
                                    .thenAccept(r2 -> Minecraft.getInstance().execute(() -> parseInvitesResult(r2)));
                        }
                    }));
        } else {
            AccountLinkClient.friendsAction("status", null)
                    .thenAccept(r -> Minecraft.getInstance().execute(() -> parseResult(r)));
        }
    }

    /**
     * Blank input is ignored. The field is cleared at once, before the response, so a failed
     * request needs the name typed again.
     */
    private void sendRequest() {
        String name = inputField.getValue().trim();
        if (name.isEmpty()) return;
        inputField.setValue("");
        if (clanMode) {
            AccountLinkClient.clanAction("invite", null, null, name, null, null)
                    .thenAccept(r -> Minecraft.getInstance().execute(() -> handleSendResult(r)));
        } else {
            AccountLinkClient.friendsAction("add", name)
                    .thenAccept(r -> Minecraft.getInstance().execute(() -> handleSendResult(r)));
        }
    }

    /**
     * A success refetches the whole list instead of patching it. A failure shows the server error
     * in place of the list until the next fetch.
     */
    private void handleSendResult(AccountLinkClient.SocialResult r) {
        if (r.success()) {
            fetchData();
        } else {
            errorMessage = r.error();
        }
    }

    /**
     * Clears loading before checking success, so both an error and an empty result are drawn
     * instead of the loading text.
     */
    private void parseResult(AccountLinkClient.SocialResult result) {
        loading = false;
        if (!result.success()) { errorMessage = result.error(); return; }
        try {
            JsonObject root = JsonParser.parseString(result.body()).getAsJsonObject();
            // The array key depends on the mode. A missing array leaves an empty list, which
            // renders as the "none found" message.
            JsonArray arr = root.getAsJsonArray(clanMode ? "members" : "friends");
            if (arr == null) { entries.clear(); return; }
            List<SocialEntry> list = new ArrayList<>();
            for (int i = 0; i < arr.size(); i++) {
                JsonObject obj = arr.get(i).getAsJsonObject();
                // Missing fields fall back to "?" for the name and offline for the status.
                String name = obj.has("name") ? obj.get("name").getAsString() : "?";
                boolean online = obj.has("online") && obj.get("online").getAsBoolean();
                // An empty server string is turned into null, so rendering and canJump only see a
                // real value or null.
                String server = (obj.has("server") && !obj.get("server").getAsString().isEmpty())
                        ? obj.get("server").getAsString() : null;
                list.add(new SocialEntry(name, online, server));
            }
            entries = list;
            // Pulls the page back if the list shrank. For example, page 2 with 7 entries becomes
            // min(2, 6/6) = 1.
            page = Math.min(page, Math.max(0, (entries.size() - 1) / entriesPerPage));
        } catch (Exception e) {
            errorMessage = "Failed to parse response";
        }
    }

    /**
     * Same pattern as parseResult, but for the invites array.
     */
    private void parseInvitesResult(AccountLinkClient.SocialResult result) {
        loading = false;
        if (!result.success()) { errorMessage = result.error(); return; }
        try {
            JsonObject root = JsonParser.parseString(result.body()).getAsJsonObject();
            JsonArray arr = root.getAsJsonArray("invites");
            // No invites is reported through errorMessage while showingInvites stays false. The
            // message therefore appears in red under the "Clan Members" title.
            if (arr == null || arr.isEmpty()) {
                errorMessage = "You are not in a clan and have no pending invites.";
                return;
            }
            showingInvites = true;
            inviteEntries.clear();
            for (int i = 0; i < arr.size(); i++) {
                JsonObject obj = arr.get(i).getAsJsonObject();
                // Rows are appended directly to inviteEntries, which is cleared just above.
                inviteEntries.add(new ClanInviteEntry(
                        obj.has("tag") ? obj.get("tag").getAsString() : "?",
                        obj.has("name") ? obj.get("name").getAsString() : "Clan",
                        obj.has("invited_by") ? obj.get("invited_by").getAsString() : "?"
                ));
            }
            // The invite view always opens on its first page.
            page = 0;
        } catch (Exception e) {
            errorMessage = "Failed to parse pending invites";
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // The panel is drawn first, so super's widgets and the text after it sit on top.
        renderPanel(g);
        super.extractRenderState(g, mouseX, mouseY, delta);
        int cx = this.width / 2;
        // Must match the listTop in mouseClicked, or clicks will miss the drawn rows.
        int listTop = 34;

        if (showingInvites) {
            g.centeredText(this.font, "Pending Clan Invites", cx, 12, 0xFFFFFFFF);
            if (loading) {
                g.centeredText(this.font, "Loading...", cx, listTop + 40, 0xFFAAAAAA);
            } else if (errorMessage != null) {
                g.centeredText(this.font, errorMessage, cx, listTop + 40, 0xFFFF5555);
            } else if (inviteEntries.isEmpty()) {
                g.centeredText(this.font, "No pending clan invites.", cx, listTop + 40, 0xFFAAAAAA);
            } else {
                int start = page * entriesPerPage;
                int end = Math.min(start + entriesPerPage, inviteEntries.size());
                for (int i = start; i < end; i++) {
                    ClanInviteEntry invite = inviteEntries.get(i);
                    int y = listTop + (i - start) * entryH;
                    g.fill(cx - 150, y, cx + 150, y + entryH - 2, 0x70000000);
                    // Centres the text in the row. With entryH 22 and a line height of 9, that is
                    // (22-9)/2 + 1 = 7 pixels below the row top.
                    int textY = y + (entryH - this.font.lineHeight) / 2 + 1;
                    g.text(this.font, "[" + invite.tag() + "] " + invite.name(), cx - 144, textY, 0xFFFFFFFF);
                    // Placed just after the tag and name, measured with the same string plus a
                    // trailing space.
                    g.text(this.font, "from " + invite.invitedBy(), cx - 144 + this.font.width("[" + invite.tag() + "] " + invite.name() + " "), textY, 0xFFAAAAAA);

                    // Accept spans cx+30 to cx+80 and Decline spans cx+84 to cx+136. mouseClicked
                    // tests these same bounds.
                    int acceptX = cx + 30;
                    int declineX = acceptX + 54;
                    int auxH = entryH - 4;
                    boolean acceptHov = mouseX >= acceptX && mouseX < acceptX + 50 && mouseY >= y + 2 && mouseY < y + 2 + auxH;
                    boolean declineHov = mouseX >= declineX && mouseX < declineX + 52 && mouseY >= y + 2 && mouseY < y + 2 + auxH;
                    g.fill(acceptX, y + 2, acceptX + 50, y + 2 + auxH, acceptHov ? 0xFF44AA44 : 0xFF336633);
                    g.centeredText(this.font, "Accept", acceptX + 25, y + 2 + (auxH - this.font.lineHeight) / 2 + 1, 0xFFFFFFFF);
                    g.fill(declineX, y + 2, declineX + 52, y + 2 + auxH, declineHov ? 0xFFAA4444 : 0xFF663333);
                    g.centeredText(this.font, "Decline", declineX + 26, y + 2 + (auxH - this.font.lineHeight) / 2 + 1, 0xFFFFFFFF);
                }

                int maxPage = Math.max(0, (inviteEntries.size() - 1) / entriesPerPage);
                // Placed below a full page of slots, so the label does not move on a short last
                // page.
                g.centeredText(this.font, "Page " + (page + 1) + "/" + (maxPage + 1) + " (" + inviteEntries.size() + " total)", cx, listTop + entriesPerPage * entryH + 4, 0xFF888888);
            }
            // Ends here, so the member-list drawing below never runs in invite mode.
            return;
        }

        String title = clanMode ? "Clan Members" : "Friends";
        g.centeredText(this.font, title, cx, 12, 0xFFFFFFFF);

        // The checks run in order: loading first, then error, then empty. Only one message is ever
        // shown.
        if (loading) {
            g.centeredText(this.font, "Loading...", cx, listTop + 40, 0xFFAAAAAA);
            return;
        }

        if (errorMessage != null) {
            g.centeredText(this.font, errorMessage, cx, listTop + 40, 0xFFFF5555);
            return;
        }

        if (entries.isEmpty()) {
            String msg = clanMode ? "No clan members found." : "No friends yet.";
            g.centeredText(this.font, msg, cx, listTop + 40, 0xFFAAAAAA);
            return;
        }

        int start = page * entriesPerPage;
        int end = Math.min(start + entriesPerPage, entries.size());

        for (int i = start; i < end; i++) {
            SocialEntry entry = entries.get(i);
            int y = listTop + (i - start) * entryH;
            g.fill(cx - 150, y, cx + 150, y + entryH - 2, 0x70000000);

            int textY = y + (entryH - this.font.lineHeight) / 2 + 1;
            g.text(this.font, entry.name, cx - 144, textY, 0xFFFFFFFF);
            g.text(this.font, entry.online ? "online" : "offline", cx - 46, textY, entry.online ? 0xFF55FF55 : 0xFFFF5555);
            if (entry.online && entry.server != null) {
                // Singleplayer is drawn grey, and canJump excludes it.
                int sc = entry.server.equals("Singleplayer") ? 0xFF888888 : 0xFFAAAFFF;
                g.text(this.font, entry.server, cx +  8, textY, sc);
            }
            if (canJump(entry)) {
                // The Jump button spans cx+112 to cx+146, inside the row's right edge at cx+150.
                // mouseClicked repeats these bounds.
                int bx = cx +112;
                int by = y + 2;
                int bh = entryH - 4;
                boolean hov = mouseX >= bx && mouseX < bx + 34 && mouseY >= by && mouseY < by + bh;
                g.fill(bx, by, bx + 34, by + bh, hov ? 0xFF44AA44 : 0xFF336633);
                g.centeredText(this.font, "Jump", bx + 17, by + (bh - this.font.lineHeight) / 2 + 1, 0xFFFFFFFF);
            }
        }

        int maxPage = Math.max(0, (entries.size() - 1) / entriesPerPage);
        g.centeredText(this.font, "Page " + (page + 1) + "/" + (maxPage + 1) + " (" + entries.size() + " total)", cx, listTop + entriesPerPage * entryH + 4, 0xFF888888);
    }

    private void renderPanel(GuiGraphicsExtractor g) {
        // The panel is at most 340 wide and keeps a 12-pixel margin on each side in narrow
        // windows.
        int panelW = Math.min(340, this.width - 24);
        int x1 = (this.width - panelW) / 2;
        int y1 = 8;
        int y2 = this.height - 8;

        // Dims the whole screen behind the panel. Then come the panel body, a 2-pixel top accent
        // and 1-pixel bottom and side borders.
        g.fill(0, 0, this.width, this.height, 0xAA05080C);
        g.fill(x1, y1, x1 + panelW, y2, 0xD80B1016);
        g.fill(x1, y1, x1 + panelW, y1 + 2, 0xFF21D6B5);
        g.fill(x1, y2 - 1, x1 + panelW, y2, 0xFF2D4D5E);
        g.fill(x1, y1, x1 + 1, y2, 0xFF2D4D5E);
        g.fill(x1 + panelW - 1, y1, x1 + panelW, y2, 0xFF2D4D5E);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        double my = click.y();
        double mx = click.x();
        int listTop = 34;

        // Left clicks only, and only on the current page's invite rows. Both list blocks mirror
        // the guards used when rendering.
        if (click.button() == 0 && !loading && errorMessage == null && showingInvites && !inviteEntries.isEmpty()) {
            int cx = this.width / 2;
            int start = page * entriesPerPage;
            int end = Math.min(start + entriesPerPage, inviteEntries.size());
            for (int i = start; i < end; i++) {
                ClanInviteEntry inv = inviteEntries.get(i);
                int y = listTop + (i - start) * entryH;

                int acceptX = cx + 30;
                int declineX = acceptX + 54;
                int auxH = entryH - 4;

                if (mx >= acceptX && mx < acceptX + 50 && my >= y + 2 && my < y + 2 + auxH) {
                    acceptInvite(inv.tag());
                    return true;
                }
                if (mx >= declineX && mx < declineX + 52 && my >= y + 2 && my < y + 2 + auxH) {
                    declineInvite(inv.tag());
                    return true;
                }
            }
        }

        // In the invite view this block finds nothing, because fetchData emptied entries and
        // parseResult never ran.
        if (click.button() == 0 && !loading && errorMessage == null && !entries.isEmpty()) {
            int cx = this.width / 2;
            int start = page * entriesPerPage;
            int end = Math.min(start + entriesPerPage, entries.size());
            for (int i = start; i < end; i++) {
                SocialEntry entry = entries.get(i);
                if (!canJump(entry)) continue;
                int y = listTop + (i - start) * entryH;
                int bx = cx + 112;
                int by = y + 2;
                int bh = entryH - 4;
                if (mx >= bx && mx < bx + 34 && my >= by && my < by + bh) {
                    connectToServer(entry.server);
                    return true;
                }
            }
        }
        // Clicks that hit no row button fall through to the regular widgets.
        return super.mouseClicked(click, doubled);
    }

    /**
     * Success refetches, so the view shows the new clan state. Failure shows the server error.
     */
    private void acceptInvite(String tag) {
        AccountLinkClient.clanAction("accept", tag, null, null, null, null)
                .thenAccept(r -> Minecraft.getInstance().execute(() -> {
                    if (r.success()) fetchData();
                    else errorMessage = r.error();
                }));
    }

    private void declineInvite(String tag) {
        AccountLinkClient.clanAction("decline", tag, null, null, null, null)
                .thenAccept(r -> Minecraft.getInstance().execute(() -> {
                    if (r.success()) fetchData();
                    else errorMessage = r.error();
                }));
    }

    /**
     * Excludes offline players, blank or null servers, and the "Singleplayer" and "Unknown"
     * placeholders, none of which are addresses to connect to.
     */
    private boolean canJump(SocialEntry entry) {
        return entry.online && entry.server != null && !entry.server.isBlank()
                && !entry.server.equals("Singleplayer") && !entry.server.equals("Unknown");
    }

    /**
     * Builds a one-off server entry named "Jump" from the stored address. This screen is passed as
     * the screen to return to.
     */
    private void connectToServer(String serverIp) {
        Minecraft mc = Minecraft.getInstance();
        ServerAddress serverAddress = ServerAddress.parseString(serverIp);
        ServerData serverData = new ServerData("Jump", serverIp, ServerData.Type.OTHER);
        ConnectScreen.startConnecting(this, mc, serverAddress, serverData, false, null);
    }

    @Override
    public void onClose() {
        // Returns to the parent screen instead of closing all the way to the game.
        this.minecraft.setScreenAndShow(parent);
    }

    /**
     * The server field is null unless the response held a non-empty server name.
     */
    private record SocialEntry(String name, boolean online, String server) {}
    /**
     * The tag identifies the clan in accept and decline requests.
     */
    private record ClanInviteEntry(String tag, String name, String invitedBy) {}
}
