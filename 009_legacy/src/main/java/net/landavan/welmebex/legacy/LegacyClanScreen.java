/*
 * Runs clan operations by building JSON action bodies and sending them through
 * SocialManager.requestClanScreen. Each frame it redraws one of six tab views from fields that the
 * response callbacks update. drawUi starts the first refresh lazily and resets everything when the
 * session user changes. Every action goes through request, which numbers it with requestGeneration
 * and, on the main thread, drops any reply that is no longer the newest. Most successful changes
 * chain into refresh, which reloads the clan status and then either the relations or the pending
 * invites.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.landavan.welmebex.legacy.glass.Glass;
import net.landavan.welmebex.legacy.glass.LegacyTextField;
import net.landavan.welmebex.legacy.glass.LegacyUi;
import net.minecraft.class_388;

/** Legacy clan screen for creating, finding, joining and managing clans. */
public final class LegacyClanScreen extends LegacyScreen {
    private static final String[] NO_CLAN_TABS = {"CREATE", "INVITES", "FIND"};
    private static final String[] CLAN_TABS = {"MEMBERS", "RELATIONS", "MANAGE"};
    /**
     * Order matters: index 0 is the fallback in currentColorIndex when the clan color is missing
     * or unmatched, and createClan sends no separate color request when index 0 is picked.
     */
    private static final String[] COLORS = {"#ff7a00", "#ef4444", "#f59e0b", "#22c55e", "#38bdf8", "#6366f1", "#a855f7", "#ec4899"};
    /**
     * Sent as the enemy_add duration; durationIndex starts at 1, so "3h" is the default, and the
     * button cycles 1h, 3h, 1d, 7d and back to 1h.
     */
    private static final String[] DURATIONS = {"1h", "3h", "1d", "7d"};
    /**
     * Session user the loaded data belongs to; drawUi compares it with sessionUser() every frame
     * to detect an account switch.
     */
    private String ownerUser;
    private boolean initialized;
    /**
     * One index for both tab sets: 0-2 apply only outside a clan and 3-5 only inside one.
     */
    private int tab;
    private int createColor;
    private int durationIndex = 1;
    private boolean enemyRelation;
    /**
     * Starts true so the invites tab shows "Loading..." before the first reply arrives.
     */
    private boolean loading = true;
    /**
     * Set by every request and cleared only by the reply of the newest one; it disables nearly all
     * buttons in the meantime.
     */
    private boolean busy;
    private boolean inClan;
    /**
     * Incremented per request and on session change; callbacks compare against it so that replies
     * to superseded requests are ignored.
     */
    private int requestGeneration;
    /**
     * Time of the last successful status parse; jumpAddress counts data younger than 135000 ms as
     * fresh, and a session change resets it to 0.
     */
    private long lastRefresh;
    private String status = "Loading clan data...";
    /**
     * Id of the action waiting for a second click, valid until confirmUntil; only one confirmation
     * can be pending, so arming a new one cancels the old.
     */
    private String confirmId;
    private long confirmUntil;
    private LegacyClanModel.Clan clan;
    /**
     * Result of the last search, kept separate from the player's own clan in clan.
     */
    private LegacyClanModel.Clan found;
    private List<LegacyClanModel.Relation> relations = Collections.emptyList();
    private List<ClanInvitations.Invite> invites = Collections.emptyList();
    /**
     * The limit of 8 matches the 1-8 character tag pattern that drawCreate checks.
     */
    private final LegacyTextField createTag = new LegacyTextField(LegacyTextField.Mode.TEXT, 8);
    private final LegacyTextField createName = new LegacyTextField(LegacyTextField.Mode.TEXT, 40);
    private final LegacyTextField findTag = new LegacyTextField(LegacyTextField.Mode.TEXT, 40);
    /**
     * NAME fields use 16, the same bound as the username pattern checked before invite and
     * transfer.
     */
    private final LegacyTextField invitePlayer = new LegacyTextField(LegacyTextField.Mode.NAME, 16);
    private final LegacyTextField relationTarget = new LegacyTextField(LegacyTextField.Mode.TEXT, 40);
    private final LegacyTextField transferTarget = new LegacyTextField(LegacyTextField.Mode.NAME, 16);
    /**
     * Enter in the search or invite field runs the same checks as the matching button, so
     * submitting cannot bypass the busy or role rules.
     */
    public LegacyClanScreen(class_388 parent) { super(parent);
        findTag.onSubmit(new Runnable() { @Override public void run() { if (!busy && !findTag.value().trim().isEmpty()) findClan(); } });
        invitePlayer.onSubmit(new Runnable() { @Override public void run() { if (!busy && invitePlayer.value().trim().matches("[A-Za-z0-9_]{1,16}") && LegacyClanModel.canInvite(myRole())) invite(); } }); }
    @Override protected boolean wantsTextInput() { return true; }
    @Override protected void drawUi(final LegacyUi ui) {
        String current=sessionUser();
        // When the session user changes, bumping requestGeneration discards in-flight replies for
        // the old user. busy is cleared directly because those replies will never clear it. The
        // null-aware compare also catches a switch from or to no user.
        if(!initialized){initialized=true;ownerUser=current;refresh();}else if((ownerUser==null)?current!=null:!ownerUser.equals(current)){ownerUser=current;requestGeneration++;busy=false;inClan=false;clan=null;found=null;invites=Collections.emptyList();relations=Collections.emptyList();tab=0;loading=false;lastRefresh=0;status="Session changed. Reloading clan data...";refresh();}
        // panel returns x, y, width and height; compact panels pull the logo and subtitle up and
        // shrink the logo scale from 1.5 to 1.2.
        int[] p = ui.panel(580, 390); final int px=p[0],py=p[1],pw=p[2],ph=p[3]; boolean compact = ui.compact(ph); int logoW=ui.logo(px+18,py+(compact?10:14),compact?1.2f:1.5f); ui.subtitle(inClan&&clan!=null?"CLAN ["+clan.tag+"]":"CLANS",px+18+logoW+10,py+(compact?12:19));
        ui.button("crefresh",px+pw-108,py+(compact?8:14),62,18,busy?"Wait...":"Refresh", LegacyUi.Style.SECONDARY,!busy, new Runnable(){@Override public void run(){refresh();}});
        ui.closeButton(px,py,pw);
        final int ty=py+(compact?32:42);
        // Tabs share one index: 0-2 are the no-clan tabs and 3-5 are the clan tabs, so the
        // segmented index is tab-3 clamped to 0..2. Relations are fetched on first open only;
        // later changes reload them explicitly. A refresh in flight loads them itself on tab 4.
        if(inClan)ui.segmented("ctabs",px+18,ty,pw-36,20,CLAN_TABS,Math.max(0,Math.min(2,tab-3)),null,new LegacyUi.IntConsumer(){@Override public void accept(int i){tab=i+3;if(tab==4&&relations.isEmpty()&&!loading)loadRelations();}});
        else ui.segmented("ntabs",px+18,ty,pw-36,20,NO_CLAN_TABS,Math.max(0,Math.min(2,tab)),null,new LegacyUi.IntConsumer(){@Override public void accept(int i){tab=i;}});
        // bottom stops 26 px above the panel edge, which leaves room for the status line drawn at
        // ph-16.
        int content=ty+28,bottom=py+ph-26;
        // A view is drawn only when tab and inClan agree. A mismatched pair draws no content until
        // refresh realigns tab.
        if(tab==0&&!inClan)drawCreate(ui,px+18,content,px+pw-18,bottom);else if(tab==1&&!inClan)drawInvites(ui,px+18,content,px+pw-18,bottom);else if(tab==2&&!inClan)drawFind(ui,px+18,content,px+pw-18,bottom);else if(tab==3&&inClan)drawMembers(ui,px+18,content,px+pw-18,bottom);else if(tab==4&&inClan)drawRelations(ui,px+18,content,px+pw-18,bottom);else if(tab==5&&inClan)drawManage(ui,px+18,content,px+pw-18,bottom);
        if(status!=null&&!status.isEmpty())ui.text(ui.fit(status,pw-36),px+18,py+ph-16,0xffa1a1aa);
    }
    /**
     * Create is enabled only when the tag is 1-8 letters, digits or underscores and the trimmed
     * name is not blank; the palette pick only sets createColor, which createClan applies later.
     */
    private void drawCreate(LegacyUi ui,int x1,int y1,int x2,int y2){int w=x2-x1;ui.card(x1,y1,w,y2-y1,0,0);ui.text("CLAN TAG (1-8 LETTERS/NUMBERS)",x1+14,y1+14,0xffa1a1aa);ui.textInput("ctag",createTag,x1+14,y1+26,Math.min(200,w-28),22,"e.g. ELO");ui.text("CLAN NAME",x1+14,y1+58,0xffa1a1aa);ui.textInput("cname",createName,x1+14,y1+70,w-28,22,"Clan display name...");ui.text("CLAN COLOR",x1+14,y1+104,0xffa1a1aa);drawPalette(ui,x1+14,y1+118,w-28,createColor,!busy,new LegacyUi.IntConsumer(){@Override public void accept(int i){createColor=i;}});boolean valid=!busy&&createTag.value().trim().matches("[A-Za-z0-9_]{1,8}")&&!createName.value().trim().isEmpty();ui.button("ccreate",x1+14,y1+156,w-28,24,"Create Clan",LegacyUi.Style.PRIMARY,valid,new Runnable(){@Override public void run(){createClan();}});}
    /**
     * Rows are 32 px tall with a 4 px gap and are shifted up by the scroll offset; the scroll
     * height is size*36+4, so 3 invites give 112 px.
     */
    private void drawInvites(LegacyUi ui,int x1,int y1,int x2,int y2){if(invites.isEmpty()){ui.textCentered(loading?"Loading...":"No pending clan invites.",(x1+x2)/2,y1+40,0xffa1a1aa);return;}final int w=x2-x1-6,row=32,gap=4;int sy=ui.beginScroll("cinvs",x1,y1,x2,y2);for(int i=0;i<invites.size();i++){final ClanInvitations.Invite inv=invites.get(i);int ry=y1+i*(row+gap)-sy;ui.card(x1,ry,w,row,ui.anim("cinv:"+i,ui.isHover(x1,ry,w,row)),0);ui.badge(x1+10,ry+10,"["+inv.tag+"]",0xff38bdf8);ui.textBold(ui.fit(inv.name+"  (by "+inv.inviter+")",w-196),x1+68,ry+11,0xfff4f4f5);ui.button("cia:"+i,x1+w-122,ry+6,56,20,"Accept",LegacyUi.Style.SUCCESS,!busy,new Runnable(){@Override public void run(){respondInvite(inv,true);}});ui.button("cid:"+i,x1+w-62,ry+6,54,20,"Decline",LegacyUi.Style.DANGER,!busy,new Runnable(){@Override public void run(){respondInvite(inv,false);}});}ui.endScroll("cinvs",invites.size()*(row+gap)+4);}
    /**
     * Search runs only on a non-blank query. The header shows found's tag badge in its own color,
     * parsed by parseHex, and the member rows below it are read-only.
     */
    private void drawFind(LegacyUi ui,int x1,int y1,int x2,int y2){int w=x2-x1;ui.textInput("cfind",findTag,x1,y1,w-82,22,"Search clan tag or name...");ui.button("cfindgo",x2-76,y1,76,22,"Search",LegacyUi.Style.PRIMARY,!busy&&!findTag.value().trim().isEmpty(),new Runnable(){@Override public void run(){findClan();}});if(found==null){ui.textCentered("Search a clan to view details and members.",(x1+x2)/2,y1+60,0xffa1a1aa);return;}int hy=y1+30;ui.card(x1,hy,w,34,0,0);ui.badge(x1+10,hy+11,"["+found.tag+"]",parseHex(found.color));ui.textBold(found.name,x1+72,hy+12,0xfff4f4f5);ui.text(found.memberCount+" members",x2-84,hy+12,0xffa1a1aa);int sy=hy+40,sw=w-6,row=26,gap=3;int scr=ui.beginScroll("fmembers",x1,sy,x2,y2);for(int i=0;i<found.members.size();i++){LegacyClanModel.Member m=found.members.get(i);int ry=sy+i*(row+gap)-scr;ui.card(x1,ry,sw,row,0,0);ui.dot(x1+12,ry+13,m.online?0xff22c55e:0xff71717a,m.online);ui.headOrInitial(m.name,x1+22,ry+5,16);ui.text(m.name,x1+44,ry+8,m.online?0xfff4f4f5:0xffa1a1aa);ui.badge(x1+sw-92,ry+7,m.role.toUpperCase(Locale.ROOT),0xfff97316);}ui.endScroll("fmembers",found.members.size()*(row+gap)+4);}
    /**
     * Row buttons are placed right to left from cx, each shifting it by its width plus a gap, so
     * only permitted actions take space. Kick confirms on "kick:"+name, so arming one member does
     * not arm another. Jump appears only when jumpAddress finds an eligible server.
     */
    private void drawMembers(LegacyUi ui,int x1,int y1,int x2,int y2){int w=x2-x1;ui.textInput("cinvite",invitePlayer,x1,y1,w-82,22,"Invite player...");boolean canInvite=!busy&&invitePlayer.value().trim().matches("[A-Za-z0-9_]{1,16}")&&LegacyClanModel.canInvite(myRole());ui.button("cinvgo",x2-76,y1,76,22,"Invite",LegacyUi.Style.PRIMARY,canInvite,new Runnable(){@Override public void run(){invite();}});if(clan==null||clan.members.isEmpty()){ui.textCentered(loading?"Loading members...":"No clan members found.",(x1+x2)/2,y1+56,0xffa1a1aa);return;}final int sy=y1+30,sw=w-6,row=30,gap=4;int scr=ui.beginScroll("cmems",x1,sy,x2,y2);for(int i=0;i<clan.members.size();i++){final LegacyClanModel.Member m=clan.members.get(i);int ry=sy+i*(row+gap)-scr;ui.card(x1,ry,sw,row,ui.anim("cmem:"+i,ui.isHover(x1,ry,sw,row)),0);ui.dot(x1+12,ry+15,m.online?0xff22c55e:0xff71717a,m.online);ui.headOrInitial(m.name,x1+22,ry+7,16);ui.textBold(m.name,x1+44,ry+10,m.online?0xfff4f4f5:0xffa1a1aa);boolean invited="invited".equals(m.status);ui.badge(x1+140,ry+9,invited?"INVITED":m.role.toUpperCase(Locale.ROOT),invited?0xff71717a:0xfff97316);final String jump=jumpAddress(m);int cx=x1+sw-6;if(canKick(m)){cx-=52;final String kid="kick:"+m.name;String label=confirmed(kid)?"Sure?":"Kick";ui.button("ck:"+i,cx,ry+5,48,20,label,LegacyUi.Style.DANGER,!busy,new Runnable(){@Override public void run(){confirmAction(kid,new Runnable(){@Override public void run(){JsonObject body=action("kick");body.addProperty("player",m.name);request(body,new ConsumerBox(){@Override public void ok(JsonObject r){status=m.name+" was removed.";refresh();}},new StrBox(){@Override public void err(String error){status=error;}});}});}});}if(LegacyClanModel.canDemote(myRole(),m.role,m.name.equalsIgnoreCase(selfName()))){cx-=24;ui.button("cdem:"+i,cx,ry+5,20,20,"v",LegacyUi.Style.SECONDARY,!busy,new Runnable(){@Override public void run(){roleChange("demote",m.name,"Demoted "+m.name+".");}});}if(LegacyClanModel.canPromote(myRole(),m.role,m.name.equalsIgnoreCase(selfName()))){cx-=24;ui.button("cpro:"+i,cx,ry+5,20,20,"^",LegacyUi.Style.SECONDARY,!busy,new Runnable(){@Override public void run(){roleChange("promote",m.name,"Promoted "+m.name+".");}});}if("active".equals(m.status)&&m.online){cx-=46;ui.button("cduel:"+i,cx,ry+5,42,20,"Duel",LegacyUi.Style.SECONDARY,!busy,new Runnable(){@Override public void run(){LegacyCommands.handle("/welmebex duel "+m.name);}});}if(jump!=null){cx-=48;ui.button("cjump:"+i,cx,ry+5,44,20,"Jump",LegacyUi.Style.PRIMARY,!busy,new Runnable(){@Override public void run(){connect("WelmeBex",jump);}});}}ui.endScroll("cmems",clan.members.size()*(row+gap)+4);}
    /**
     * Duration only matters for enemies, so its button is disabled while the type is Ally. Remove
     * sends the relation's own type, which makes removal match how the relation was stored.
     */
    private void drawRelations(LegacyUi ui,int x1,int y1,int x2,int y2){int w=x2-x1;ui.textInput("creltgt",relationTarget,x1,y1,w-82,22,"Player name or clan tag...");boolean canRel=!busy&&!relationTarget.value().trim().isEmpty()&&LegacyClanModel.canManageRelations(myRole());ui.button("creladd",x2-76,y1,76,22,"Add",LegacyUi.Style.PRIMARY,canRel,new Runnable(){@Override public void run(){addRelation();}});ui.button("creltype",x1,y1+26,94,18,enemyRelation?"Type: Enemy":"Type: Ally",enemyRelation?LegacyUi.Style.DANGER:LegacyUi.Style.SUCCESS,!busy,new Runnable(){@Override public void run(){enemyRelation=!enemyRelation;}});ui.button("creldur",x1+100,y1+26,96,18,"Duration "+DURATIONS[durationIndex].toUpperCase(Locale.ROOT),LegacyUi.Style.SECONDARY,!busy&&enemyRelation,new Runnable(){@Override public void run(){durationIndex=(durationIndex+1)%DURATIONS.length;}});if(relations.isEmpty()){ui.textCentered("No clan relations yet.",(x1+x2)/2,y1+78,0xffa1a1aa);return;}final int sy=y1+52,sw=w-6,row=28,gap=4;int scr=ui.beginScroll("crels",x1,sy,x2,y2);for(int i=0;i<relations.size();i++){final LegacyClanModel.Relation rel=relations.get(i);int ry=sy+i*(row+gap)-scr;ui.card(x1,ry,sw,row,ui.anim("crel:"+i,ui.isHover(x1,ry,sw,row)),0);boolean enemy="enemy".equals(rel.type);ui.badge(x1+10,ry+8,rel.type.toUpperCase(Locale.ROOT),enemy?0xffef4444:0xff22c55e);ui.textBold(ui.fit(rel.target(),sw-160),x1+66,ry+9,0xfff4f4f5);ui.button("creldel:"+i,x1+sw-64,ry+4,56,20,"Remove",LegacyUi.Style.DANGER,!busy&&LegacyClanModel.canManageRelations(myRole()),new Runnable(){@Override public void run(){removeRelation(rel);}});}ui.endScroll("crels",relations.size()*(row+gap)+4);}
    /**
     * An owner with more than one active member sees a warning instead of the leave button, since
     * disbanding needs the clan emptied or ownership transferred first. The same confirm key
     * "leave" serves both Leave and Disband.
     */
    private void drawManage(LegacyUi ui,int x1,int y1,int x2,int y2){int w=x2-x1;ui.card(x1,y1,w,y2-y1,0,0);ui.text("CLAN COLOR",x1+14,y1+14,0xffa1a1aa);drawPalette(ui,x1+14,y1+28,w-28,currentColorIndex(),!busy&&canChangeColor(),new LegacyUi.IntConsumer(){@Override public void accept(int i){setColor(COLORS[i]);}});if(clan!=null)ui.text("["+clan.tag+"] "+clan.name+"  "+clan.color,x1+14,y1+58,0xfff4f4f5);int ly=y1+88;if(isOwner()){ui.text("TRANSFER OWNERSHIP",x1+14,ly,0xffa1a1aa);ui.textInput("ctrans",transferTarget,x1+14,ly+12,w-134,22,"New owner username...");boolean valid=!busy&&transferTarget.value().trim().matches("[A-Za-z0-9_]{1,16}");ui.button("ctransgo",x1+w-114,ly+12,100,22,confirmed("transfer")?"Sure?":"Transfer",LegacyUi.Style.DANGER,valid,new Runnable(){@Override public void run(){confirmAction("transfer",new Runnable(){@Override public void run(){transfer();}});}});ly+=46;}boolean ownerWithMembers=isOwner()&&activeMemberCount()>1;if(ownerWithMembers)ui.text("Transfer ownership or remove other members before disbanding.",x1+14,ly,0xfffacc15);else{String leave=confirmed("leave")?"Sure? Click again":(isOwner()?"Disband Clan":"Leave Clan");ui.button("cleave",x1+14,ly,170,24,leave,LegacyUi.Style.DANGER,!busy,new Runnable(){@Override public void run(){confirmAction("leave",new Runnable(){@Override public void run(){leaveClan();}});}});}}
    /**
     * step is an even share of the width, for example 516/8 = 64, giving 60 px swatches with 4 px
     * gaps. The RGB is kept and the alpha set to 0xe8 when enabled or 0x60 when disabled, and
     * click regions exist only when enabled.
     */
    private void drawPalette(LegacyUi ui,int x,int y,int w,int selected,boolean enabled,LegacyUi.IntConsumer pick){int step=w/COLORS.length;for(int i=0;i<COLORS.length;i++){final int idx=i;int sx=x+i*step,sw=step-4;boolean selectedSwatch=i==selected,hover=enabled&&ui.isHover(sx,y,sw,20);int color=parseHex(COLORS[i])&0x00ffffff;Glass.fill(sx,y,sw,20,(enabled?0xe8:0x60)<<24|color);Glass.outline(sx,y,sw,20,selectedSwatch?0xffffffff:(hover?0xccffffff:0x55ffffff),selectedSwatch?2:1);if(enabled)ui.region(sx,y,sw,20,new Runnable(){@Override public void run(){pick.accept(idx);}},null);}}
    /**
     * On success it parses the status, forces tab into the matching range and, in a clan on tab 4,
     * reloads relations. Outside a clan it loads invites instead. On failure it also falls back to
     * the no-clan state and loads invites, so loading is cleared on every path.
     */
    private void refresh() { loading=true; status="Refreshing clan data..."; request(action("status"), new ConsumerBox(){@Override public void ok(JsonObject r){try{clan=LegacyClanModel.parseStatus(r);inClan=clan!=null;lastRefresh=System.currentTimeMillis();if(inClan){status="["+clan.tag+"] "+clan.name+" ("+clan.memberCount+" members)";if(tab<3)tab=3;if(tab==4)loadRelations();else loading=false;}else{relations=Collections.emptyList();if(tab>2)tab=0;loadInvites();}}catch(RuntimeException ignored){loading=false;status="Could not read clan data.";}}}, new StrBox(){@Override public void err(String e){loading=false;clan=null;inClan=false;relations=Collections.emptyList();status=e;if(tab>2)tab=0;loadInvites();}}); }
    /**
     * loading is cleared after both a good and an unreadable reply, so the invites tab never stays
     * stuck on "Loading...".
     */
    private void loadInvites(){request(action("pending_invites"),new ConsumerBox(){@Override public void ok(JsonObject r){try{invites=ClanInvitations.parse(r.get("invites"));status=invites.isEmpty()?"No pending clan invites.":invites.size()+" pending invite(s).";}catch(RuntimeException e){invites=Collections.emptyList();status="Could not read pending invites.";}loading=false;}},new StrBox(){@Override public void err(String e){loading=false;status=e;}});}
    /**
     * A failed or unreadable reply empties the list, so stale relations are not shown after an
     * error.
     */
    private void loadRelations(){request(action("relations"),new ConsumerBox(){@Override public void ok(JsonObject r){try{relations=LegacyClanModel.parseRelations(r);status=relations.isEmpty()?"No clan relations yet.":relations.size()+" relation(s).";}catch(RuntimeException e){relations=Collections.emptyList();status="Could not read clan relations.";}loading=false;}},new StrBox(){@Override public void err(String e){relations=Collections.emptyList();status=e;loading=false;}});}
    /**
     * Creation and color are two requests. A non-default color is sent only after the create
     * succeeds, and a color failure still refreshes because the clan already exists. Example:
     * picking index 3 sends create, then color "#22c55e".
     */
    private void createClan(){final String tag=createTag.value().trim(),name=createName.value().trim();JsonObject body=action("create");body.addProperty("tag",tag);body.addProperty("name",name);request(body,new ConsumerBox(){@Override public void ok(JsonObject r){if(createColor==0){status="Clan ["+tag+"] created.";refresh();}else{JsonObject c=action("color");c.addProperty("color",COLORS[createColor]);request(c,new ConsumerBox(){@Override public void ok(JsonObject ignored){status="Clan ["+tag+"] created.";refresh();}},new StrBox(){@Override public void err(String e){status="Created, color failed: "+e;refresh();}});}}},new StrBox(){@Override public void err(String e){status=e;}});}
    /**
     * The field is cleared only on success, so a rejected name stays there for correction.
     */
    private void invite(){final String player=invitePlayer.value().trim();JsonObject b=action("invite");b.addProperty("player",player);request(b,new ConsumerBox(){@Override public void ok(JsonObject r){invitePlayer.clear();status="Invited "+player+".";refresh();}},error());}
    /**
     * found is cleared before sending, so an old result disappears while the search runs.
     */
    private void findClan(){found=null;JsonObject b=action("info");b.addProperty("query",findTag.value().trim());request(b,new ConsumerBox(){@Override public void ok(JsonObject r){try{found=LegacyClanModel.parseStatus(r);status=found==null?"No clan found.":"Clan found.";}catch(RuntimeException e){found=null;status="Could not read clan details.";}}},new StrBox(){@Override public void err(String e){found=null;status=e;}});}
    /**
     * Accepting changes membership, so a full refresh follows; declining only changes the invite
     * list.
     */
    private void respondInvite(final ClanInvitations.Invite inv,final boolean accept){JsonObject b=action(accept?"accept":"decline");b.addProperty("tag",inv.tag);request(b,new ConsumerBox(){@Override public void ok(JsonObject r){status=accept?"Joined ["+inv.tag+"].":"Invite declined.";if(accept)refresh();else loadInvites();}},error());}
    /**
     * The action is chosen from enemyRelation when sending, but the success message reads the
     * field again, so toggling the type before the reply changes the wording.
     */
    private void addRelation(){final String target=relationTarget.value().trim();JsonObject b=action(enemyRelation?"enemy_add":"ally_add");b.addProperty("query",target);if(enemyRelation)b.addProperty("duration",DURATIONS[durationIndex]);request(b,new ConsumerBox(){@Override public void ok(JsonObject r){relationTarget.clear();status=(enemyRelation?"Marked as enemy: ":"Allied with ")+target+".";loadRelations();}},error());}
    /**
     * The action id is built from the stored type, for example "enemy_remove" or "ally_remove".
     */
    private void removeRelation(final LegacyClanModel.Relation rel){JsonObject b=action(rel.type+"_remove");b.addProperty("query",rel.target());request(b,new ConsumerBox(){@Override public void ok(JsonObject r){status="Removed relation to "+rel.target()+".";loadRelations();}},error());}
    /**
     * Shared by promote and demote; the server decides the outcome and refresh reloads the roles
     * shown.
     */
    private void roleChange(String act,String player,final String msg){JsonObject b=action(act);b.addProperty("player",player);request(b,new ConsumerBox(){@Override public void ok(JsonObject r){status=msg;refresh();}},error());}
    private void setColor(String color){JsonObject b=action("color");b.addProperty("color",color);request(b,new ConsumerBox(){@Override public void ok(JsonObject r){status="Clan color changed.";refresh();}},error());}
    private void transfer(){final String target=transferTarget.value().trim();JsonObject b=action("transfer");b.addProperty("player",target);request(b,new ConsumerBox(){@Override public void ok(JsonObject r){transferTarget.clear();status=target+" is now owner.";refresh();}},error());}
    /**
     * Clearing clan and tab right away hides the clan views before refresh confirms the new state.
     */
    private void leaveClan(){request(action("leave"),new ConsumerBox(){@Override public void ok(JsonObject r){clan=null;inClan=false;tab=0;status="You left the clan.";refresh();}},error());}
    /** Failure handler that shows the error text in the status line. */
    private StrBox error(){return new StrBox(){@Override public void err(String e){status=e;}};}
    /**
     * Both callbacks hop to the main thread and return early unless their generation is still
     * current. A reply that lacks a boolean success of true becomes a failure, and the server's
     * error text is passed through safeText with a limit of 160.
     */
    private void request(JsonObject body,final ConsumerBox success,final StrBox failure){final int generation=++requestGeneration;busy=true;SocialManager.requestClanScreen(body,new Consumer<JsonObject>(){@Override public void accept(final JsonObject response){runOnMain(new Runnable(){@Override public void run(){if(generation!=requestGeneration)return;busy=false;if(!isSuccess(response)){failure.err(response!=null&&response.has("error")&&response.get("error").isJsonPrimitive()?SocialManager.safeText(response.get("error").getAsString(),160):"Clan request was rejected.");return;}success.ok(response);}});}},new Consumer<String>(){@Override public void accept(final String error){runOnMain(new Runnable(){@Override public void run(){if(generation!=requestGeneration)return;busy=false;failure.err(error);}});}});}
    /**
     * Every request body starts as {"action": id}; callers add the remaining properties.
     */
    private static JsonObject action(String actionId){JsonObject body=new JsonObject();body.addProperty("action",actionId);return body;}
    /**
     * Only a JSON boolean true counts; a string "true" or a missing field is treated as a
     * rejection.
     */
    private static boolean isSuccess(JsonObject r){return r!=null&&r.has("success")&&r.get("success").isJsonPrimitive()&&r.getAsJsonPrimitive("success").isBoolean()&&r.getAsJsonPrimitive("success").getAsBoolean();}
    /**
     * An empty string in place of null keeps the equalsIgnoreCase calls in the role checks from
     * throwing.
     */
    private String selfName(){String s=sessionUser();return s==null?"":s;}
    /**
     * The role counts only for an active member entry matching the session user; an invited entry
     * grants no role, so all permission checks fail.
     */
    private String myRole(){if(clan==null)return"";String self=selfName();for(LegacyClanModel.Member m:clan.members)if(m.name.equalsIgnoreCase(self)&&"active".equals(m.status))return m.role;return"";}
    /**
     * Kick applies to active and invited members, which also lets the screen withdraw pending
     * invites.
     */
    private boolean canKick(LegacyClanModel.Member m){return("active".equals(m.status)||"invited".equals(m.status))&&LegacyClanModel.canKick(myRole(),m.role,m.name.equalsIgnoreCase(selfName()));}
    private boolean isOwner(){return"clan_owner".equals(LegacyClanModel.canonical(myRole()));}
    private boolean canChangeColor(){return LegacyClanModel.canManageMembers(myRole());}
    /**
     * Counts active members only, so pending invitees do not block disbanding.
     */
    private int activeMemberCount(){int count=0;if(clan!=null)for(LegacyClanModel.Member m:clan.members)if("active".equals(m.status))count++;return count;}
    /**
     * Comparison ignores case, so "#FF7A00" still selects index 0.
     */
    private int currentColorIndex(){if(clan==null||clan.color==null)return 0;for(int i=0;i<COLORS.length;i++)if(COLORS[i].equalsIgnoreCase(clan.color))return i;return 0;}
    /**
     * Uses the 135000 ms freshness window measured from lastRefresh; SocialJump.eligible returns
     * an empty string when jumping is not possible, and that maps to null here.
     */
    private String jumpAddress(LegacyClanModel.Member m){long age=System.currentTimeMillis()-lastRefresh;boolean fresh=clan!=null&&age<135000;String address=SocialJump.eligible(m.server,m.online,fresh);return address.isEmpty()?null:address;}
    /**
     * The first call arms id for 5000 ms and only updates status; a second call inside the window
     * clears the pending id and runs the action.
     */
    private void confirmAction(String id,Runnable action){if(confirmed(id)){confirmId=null;action.run();}else{confirmId=id;confirmUntil=System.currentTimeMillis()+5000;status="Click again within 5 seconds to confirm.";}}
    /**
     * Needs both a matching id and an unexpired deadline, so a late second click re-arms instead
     * of running.
     */
    private boolean confirmed(String id){return id.equals(confirmId)&&System.currentTimeMillis()<confirmUntil;}
    /**
     * Forces full alpha on the parsed RGB; null or non-hex input falls back to opaque 0xffff7a00,
     * which matches COLORS[0].
     */
    private static int parseHex(String hex){if(hex==null)return 0xffff7a00;String clean=hex.startsWith("#")?hex.substring(1):hex;try{return 0xff000000|Integer.parseInt(clean,16);}catch(NumberFormatException ignored){return 0xffff7a00;}}
    /**
     * Success callback that receives the parsed response, invoked only after isSuccess passes.
     */
    private interface ConsumerBox{void ok(JsonObject response);}
    /**
     * Failure callback that receives either the server's error text or the transport error
     * message.
     */
    private interface StrBox{void err(String error);}
}
