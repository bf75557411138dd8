// Stand-in for the game's ShieldModel: the shield's boxes.
package net.minecraft.client.model.object.equipment;

import net.minecraft.client.model.Model;

public class ShieldModel extends Model<net.minecraft.util.Unit> {
}
