/*
 * Reads tier ratings from a profile JSON object whose sources are arrays of entries keyed by
 * gamemode. rows builds the sorted display lines for one source or all of them, while find and
 * collect walk those arrays with the same mode normalization. tierStrength turns a tier label into
 * a comparable score that the comparison model also uses. The remaining helpers summarize the best
 * tier, the clan tag and the unavailable sources.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class ProfileLookupModel {
    static final String[] SOURCES={"all","welmebex","mctiers","pvptiers","subtiers","mcpvp","pvphq"};
    private ProfileLookupModel(){}

    static List<String> rows(JsonObject profile,String filter){
        // Index 0 of SOURCES is "all", so a specific filter first disables every other source and
        // then re-enables the one named; if set rejects that name, no rows are returned.
        LegacyConfig.Sources c=new LegacyConfig.Sources();if(!"all".equals(filter)){for(int i=1;i<SOURCES.length;i++)c.set(SOURCES[i],false);if(!c.set(filter,true))return Collections.emptyList();}
        // The welmebex source is read from the visible_welmebex field, and the pvphq source is
        // read from flowpvp when pvphq is absent.
        Set<String> modes=new TreeSet<>();collect(profile,"visible_welmebex",c.welmebex,modes);collect(profile,"mctiers",c.mctiers,modes);collect(profile,"pvptiers",c.pvptiers,modes);collect(profile,"subtiers",c.subtiers,modes);collect(profile,"mcpvp",c.mcpvp,modes);String pvpKey=profile.has("pvphq")?"pvphq":"flowpvp";collect(profile,pvpKey,c.pvphq,modes);
        // The comparator takes the mode as the text before the first space, so it relies on each
        // formatted value starting with a space; rows sort by strength under the filter, strongest
        // first, then by mode name.
        List<String>out=new ArrayList<>();for(String m:modes){String value=ProfileCache.format(profile,m,c);if(!value.isEmpty())out.add(m+value);}Map<String,Integer>scores=new HashMap<>();for(String m:modes)scores.put(m,strength(profile,m,filter));Collections.sort(out,(a,b)->{String am=a.substring(0,a.indexOf(' '));String bm=b.substring(0,b.indexOf(' '));int c2=Integer.compare(scores.get(bm),scores.get(am));return c2!=0?c2:am.compareTo(bm);});return Collections.unmodifiableList(out);
    }
    /**
     * A label must be exactly H, M or L followed by a digit from 1 to 6, or it scores 0: H1 is 29,
     * M1 28, H2 26, L6 12. For a single tier source, strength is tier times 100 plus elo in
     * hundreds capped at 99, so H2 with elo 1550 gives 2615; the welmebex filter uses clamped elo
     * alone.
     */
    static int tierStrength(String value){if(value==null||!value.matches("[HML][1-6]"))return 0;int n=value.charAt(1)-'0';return(10-n)*3+(value.charAt(0)=='H'?2:value.charAt(0)=='M'?1:0);}    private static int strength(JsonObject p,String mode,String filter){if("welmebex".equals(filter)){JsonObject e=find(p,"visible_welmebex",mode);try{return e==null?0:Math.max(0,Math.min(100_000_000,e.get("elo").getAsInt()));}catch(RuntimeException ignored){return 0;}}int best=0;for(String s:new String[]{"mctiers","pvptiers","subtiers","mcpvp","pvphq"}){if(!"all".equals(filter)&&!s.equals(filter))continue;String name=("pvphq".equals(s)&&!p.has("pvphq"))?"flowpvp":s;JsonObject e=find(p,name,mode);if(e==null)continue;int tier=tierStrength(ProfileCache.tierLabel(e,s));int elo=0;try{elo=e.has("elo")?Math.max(0,e.get("elo").getAsInt()):0;}catch(RuntimeException ignored){}best=Math.max(best,"all".equals(filter)?tier:tier*100+Math.min(99,elo/100));}return best;}
    /**
     * Returns the first entry whose normalized gamemode, with any duel_ prefix stripped, equals
     * mode; only the first 2048 array elements are examined.
     */
    static JsonObject find(JsonObject p,String field,String mode){if(!p.has(field)||!p.get(field).isJsonArray())return null;int n=0;for(JsonElement e:p.getAsJsonArray(field)){if(n++>=2048)break;if(!e.isJsonObject())continue;JsonObject o=e.getAsJsonObject();if(!o.has("gamemode")||!o.get("gamemode").isJsonPrimitive())continue;String m=ProfileCache.normalizeMode(o.get("gamemode").getAsString());if(m.startsWith("duel_"))m=ProfileCache.normalizeMode(m.substring(5));if(mode.equals(m))return o;}return null;}
    /**
     * A later entry replaces the best only when strictly stronger. Welmebex entries are never
     * considered.
     */
    static String bestSummary(JsonObject profile){String bestMode=null,bestLabel=null;int best=0;for(String r:rows(profile,"all")){String m=r.substring(0,r.indexOf(' '));for(String s:new String[]{"mctiers","pvptiers","subtiers","mcpvp","pvphq"}){String name=("pvphq".equals(s)&&!profile.has("pvphq"))?"flowpvp":s;JsonObject e=find(profile,name,m);if(e==null)continue;String l=ProfileCache.tierLabel(e,s);int strength=tierStrength(l);if(strength>best){best=strength;bestMode=m;bestLabel=l;}}}return bestMode==null?"No tier yet":"Best: "+bestLabel+" in "+bestMode;}
    /**
     * A tag that is not 1 to 16 letters, digits, underscores or hyphens gives an empty string.
     */
    static String clanTag(JsonObject p){if(!p.has("clan")||!p.get("clan").isJsonObject())return"";JsonObject c=p.getAsJsonObject("clan");if(!c.has("tag")||!c.get("tag").isJsonPrimitive())return"";String t=c.get("tag").getAsString();return t.matches("[A-Za-z0-9_-]{1,16}")?"["+t+"]":"";}
    /**
     * The 128-mode cap counts everything already in out, so it limits the combined set across
     * calls, not each field.
     */
    static void collect(JsonObject p,String field,boolean enabled,Set<String> out){if(!enabled||!p.has(field)||!p.get(field).isJsonArray())return;int n=0;for(JsonElement e:p.getAsJsonArray(field)){if(n++>=2048||out.size()>=128)break;if(!e.isJsonObject())continue;JsonObject o=e.getAsJsonObject();if(!o.has("gamemode")||!o.get("gamemode").isJsonPrimitive())continue;String m=ProfileCache.normalizeMode(o.get("gamemode").getAsString());if(m.startsWith("duel_"))m=ProfileCache.normalizeMode(m.substring(5));if(m.matches("[a-z0-9_]{1,32}"))out.add(m);}}
    static String sourcesDown(JsonObject p){if(!p.has("sources_down")||!p.get("sources_down").isJsonArray())return"";List<String>v=new ArrayList<>();for(JsonElement e:p.getAsJsonArray("sources_down")){if(!e.isJsonPrimitive())continue;String s=e.getAsString();if(s.matches("[A-Za-z0-9_-]{1,24}")&&v.size()<6)v.add(s);}return v.isEmpty()?"":"Unavailable: "+String.join(", ",v);}
}
