// Stand-in for the game's ClientLevel: the world as the client sees it: its entities and players, a game clock, its chunk cache, and no blocks (every ray reaches its end).
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.scores.Scoreboard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class ClientLevel extends Level {
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private long gameTime;
    private final ClientChunkCache chunkSource = new ClientChunkCache();
    private final RandomSource random = RandomSource.create();
    private final Scoreboard scoreboard = new Scoreboard();
    private final List<ParticleOptions> particles = new ArrayList<>();

    public ClientLevel() {
        super(true);
    }

    /** Host side: an entity the server spawns into this world. */
    public void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    /** Host side: the world's tick, in which each hurt animation runs down. */
    public void tickEntities() {
        for (Entity entity : entities.values()) {
            if (entity instanceof LivingEntity living && living.hurtTime > 0) {
                living.hurtTime--;
            }
        }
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

    public RandomSource getRandom() {
        return random;
    }

    /** Particles are drawn by the game's renderer; the stand-in only keeps the kind of each one added. */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(particle);
    }

    /** Host side: the particles added to this world so far. */
    public List<ParticleOptions> particles() {
        return particles;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity != except && entity.getBoundingBox().intersects(box)) {
                found.add(entity);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getEntities(null, box)) {
            if (type.isInstance(entity) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** No blocks: every column is open down to the bottom of the world. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getMinY();
    }

    public Biome.Precipitation getPrecipitationAt(BlockPos pos) {
        return getRainLevel(1.0F) > 0.0F ? Biome.Precipitation.RAIN : Biome.Precipitation.NONE;
    }

    public long getOverworldClockTime() {
        return gameTime;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }
}
