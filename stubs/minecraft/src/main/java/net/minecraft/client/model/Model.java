// Stand-in for the game's Model: a posed set of boxes.
package net.minecraft.client.model;

public abstract class Model<S> {
}
