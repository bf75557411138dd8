// Stand-in for the game's Entity: a thing in a level, with an id, a position and a box size.
package net.minecraft.world.entity;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final Level level;
    private final int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    public double fallDistance;
    /** Position at the previous tick. */
    public double xo;
    public double zo;
    protected float yRot;
    protected float xRot;

    public Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** Host side: the server moves the entity. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    /**
     * Ignores partialTick and gives the current position, where the game blends the previous and
     * current positions.
     */
    public Vec3 getPosition(float partialTick) {
        return position();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + getBbHeight() * 0.85, z);
    }

    /** The stand-in's entities look along +Z. */
    public Vec3 getLookAngle() {
        return new Vec3(0, 0, 1);
    }

    public float getBbHeight() {
        return 1.8F;
    }

    public float getBbWidth() {
        return 0.6F;
    }

    /**
     * Always true here; the game tracks it from collisions.
     */
    public boolean onGround() {
        return true;
    }

    public boolean isInWater() {
        return false;
    }

    public boolean isInvisible() {
        return false;
    }

    public boolean isRemoved() {
        return false;
    }

    public boolean isCurrentlyGlowing() {
        return false;
    }

    public int getTeamColor() {
        return 0xFFFFFF;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public Vec3 getEyePosition(float partialTick) {
        return getEyePosition();
    }

    /**
     * Ignores the rotations, unlike the game, which computes it from pitch and yaw.
     */
    public Vec3 getViewVector(float partialTick) {
        return getLookAngle();
    }

    /** The horizontal direction the entity faces. */
    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public double distanceToSqr(Entity other) {
        return position().distanceToSqr(other.position());
    }

    /**
     * The game uses a custom name or the entity type's name instead.
     */
    public Component getName() {
        return Component.literal(getClass().getSimpleName());
    }

    public String getScoreboardName() {
        return uuid.toString();
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isInvisibleTo(Player player) {
        return isInvisible();
    }
}
