// Stand-in for the game's VoxelShape: a block's outline, as boxes.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
    private final boolean empty;

    public VoxelShape(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }
}
