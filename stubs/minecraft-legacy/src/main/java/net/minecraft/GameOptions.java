// Stand-in for the 1.8.9 game options (reached as class_1600.field_3823): the spectator-outline key, the camera
// perspective (0 first person), the key list the Controls screen shows, the frame rate limit, render distance,
// mipmap levels and language.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class GameOptions {
    public class_327 field_10326 = new class_327("key.spectatorOutlines", 0, "key.categories.misc");
    public int field_949;
    public final List<class_327> keys = new ArrayList<class_327>();
    public int field_978 = 120;
    public int field_7668 = 8;
    public int field_7637 = 4;
    public String field_963 = "en_US";
}
