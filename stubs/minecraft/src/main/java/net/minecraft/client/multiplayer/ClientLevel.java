// Stand-in for the game's ClientLevel: the world as the client sees it: its entities and players, a game clock, its chunk cache, and no blocks (every ray reaches its end).
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClientLevel extends Level {
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private long gameTime;
    private final ClientChunkCache chunkSource = new ClientChunkCache();

    public ClientLevel() {
        super(true);
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof AbstractClientPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public long getGameTime() {
        return gameTime;
    }

    public HitResult clip(ClipContext context) {
        return new HitResult(context.getTo(), HitResult.Type.MISS);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public int getMinY() {
        return -64;
    }

    public int getMaxY() {
        return 319;
    }
}
