/*
 * Tracks the ranked queue for the legacy client: the kit catalog, per-kit queue counts, FFA player
 * counts and an overall status. poll can be called as often as needed; it throttles itself and
 * hands fetching to one daemon worker, which publishes results into volatile fields read by the
 * getters. Count data goes stale 30 seconds after the last successful fetch.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1600;

final class QueueCatalogManager {
    static final class Count { final boolean open; final int ranked, unranked; Count(boolean o,int r,int u){open=o;ranked=r;unranked=u;} }

    private static final QueueTransport API=new QueueTransport(LegacyConfig.apiBase("https://ranked-api.example"));
    private static final ExecutorService WORKER=Executors.newSingleThreadExecutor(r->{Thread t=new Thread(r,"welmebex-legacy-catalog");t.setDaemon(true);return t;});
    private static volatile KitCatalog catalog;
    private static volatile Map<String,Count> counts=Collections.emptyMap();
    private static volatile long countsAt;
    private static volatile QueueOverview overview=QueueOverview.unknown();
    private static volatile Map<String,Integer> ffaKits=Collections.emptyMap();
    /**
     * nextPoll and pending are only touched while holding the class lock, and lastCatalog is only
     * used on the worker thread.
     */
    private static long nextPoll;
    private static long lastCatalog;
    private static boolean pending;

    private QueueCatalogManager(){}

    static KitCatalog.Snapshot snapshot(){return ensureCatalog().get();}
    /**
     * The catalog is created once under the lock, and its first load runs on the worker, so
     * snapshot can return before that load has finished.
     */
    private static synchronized KitCatalog ensureCatalog(){if(catalog==null){catalog=new KitCatalog(LegacyConfig.apiBase("https://ranked-api.example"),Paths.get(class_1600.method_2965().field_3762.toString(),"config","welmebex-legacy-kits.json"));KitCatalog instance=catalog;WORKER.execute(instance::load);}return catalog;}

    static synchronized void poll(){
        KitCatalog current=ensureCatalog();long now=System.currentTimeMillis();
        // nextPoll advances before the fetch, so even a failed fetch waits five seconds before the
        // next one.
        if(pending||now<nextPoll)return;
        pending=true;nextPoll=now+5_000L;
        WORKER.execute(()->{
            try{
                // On this path the catalog refreshes at most every 45 seconds.
                if(System.currentTimeMillis()-lastCatalog>=45_000L){lastCatalog=System.currentTimeMillis();try{current.refresh();}catch(Exception ignored){}}
                // parseCounts throws on a bad response before any field is replaced, so the old
                // data stays but ages out because countsAt stops moving.
                JsonObject root=API.counts();Map<String,Count>next=parseCounts(root);QueueOverview nextOverview=QueueOverview.parse(root);counts=next;ffaKits=parseFfa(root);overview=nextOverview;countsAt=System.currentTimeMillis();
                String remote=root.has("kits_version")&&root.get("kits_version").isJsonPrimitive()?root.get("kits_version").getAsString():"";
                // A kits_version that differs from the loaded catalog forces an early refresh,
                // unless the last refresh was less than five seconds ago.
                if(!remote.isEmpty()&&!remote.equals(current.get().version)&&System.currentTimeMillis()-lastCatalog>=5_000L){lastCatalog=System.currentTimeMillis();try{current.refresh();}catch(Exception ignored){}}
            }catch(Exception ignored){}
            finally{synchronized(QueueCatalogManager.class){pending=false;}}
        });
    }

    /**
     * Returns null when no fetch has succeeded within 30 seconds, including never, since countsAt
     * starts at 0; only the all key falls back to the overall status, with zero counts.
     */
    static Count count(String kit){if(System.currentTimeMillis()-countsAt>=30_000L)return null;Count count=counts.get(kit);return count==null&&"all".equals(kit)?overviewCount(overview):count;}
    static Count overviewCount(QueueOverview value){return value==null||!value.known?null:new Count(value.open,0,0);}
    static String queueOverviewLabel(){long at=countsAt;return overview.label(at>0&&System.currentTimeMillis()-at<30_000L);}
    static int queueOverviewColor(){long at=countsAt;return overview.color(at>0&&System.currentTimeMillis()-at<30_000L);}    static Integer ffaPlayers(String kit){if(kit==null||System.currentTimeMillis()-countsAt>=30_000L)return null;return ffaKits.get(kit);}

    /**
     * Anything other than a boolean true for available yields no kits; players is clamped to
     * 0..10000, at most 128 kits are kept, and unreadable entries are dropped.
     */
    static Map<String,Integer> parseFfa(JsonObject root){Map<String,Integer> kits=new HashMap<>();if(root==null||!root.has("ffa")||!root.get("ffa").isJsonObject())return kits;JsonObject ffa=root.getAsJsonObject("ffa");if(!ffa.has("available")||!ffa.get("available").isJsonPrimitive()||!ffa.get("available").getAsJsonPrimitive().isBoolean()||!ffa.get("available").getAsBoolean()||!ffa.has("kits")||!ffa.get("kits").isJsonObject())return kits;for(Map.Entry<String,JsonElement> entry:ffa.getAsJsonObject("kits").entrySet())if(entry.getKey().matches("[a-z0-9_-]{1,24}")&&kits.size()<128&&entry.getValue().isJsonObject())try{JsonObject object=entry.getValue().getAsJsonObject();int players=object.has("players")?object.get("players").getAsInt():0;kits.put(entry.getKey(),Math.max(0,Math.min(10_000,players)));}catch(RuntimeException ignored){}return Collections.unmodifiableMap(kits);}
/**
 * A missing kits object or unsuccessful envelope throws, while entries without a boolean open flag
 * or with a malformed key or count are skipped.
 */
static Map<String,Count> parseCounts(JsonObject root){if(root==null||!root.has("kits")||!root.get("kits").isJsonObject()||!root.has("success")||!root.get("success").getAsBoolean())throw new IllegalArgumentException("Invalid queue counts");Map<String,Count> result=new HashMap<>();for(Map.Entry<String,JsonElement> entry:root.getAsJsonObject("kits").entrySet()){if(!entry.getKey().matches("[a-z0-9_-]{1,24}")||!entry.getValue().isJsonObject())continue;try{JsonObject object=entry.getValue().getAsJsonObject();if(!object.has("open")||!object.get("open").isJsonPrimitive()||!object.get("open").getAsJsonPrimitive().isBoolean())continue;int ranked=Math.max(0,object.has("ranked")?object.get("ranked").getAsInt():0);int unranked=Math.max(0,object.has("unranked")?object.get("unranked").getAsInt():0);result.put(entry.getKey(),new Count(object.get("open").getAsBoolean(),ranked,unranked));}catch(RuntimeException ignored){}}return Collections.unmodifiableMap(result);}
}
