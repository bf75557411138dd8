// Stand-in for the 1.8.9 player (intermediary class_988): its profile and inventory.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_988 extends class_1699 {
    public class_987 field_3999 = new class_987();
    private final GameProfile profile;

    public class_988(class_478 world, GameProfile profile) {
        super(world);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    public GameProfile method_8429() {
        return profile;
    }

    /**
     * Fixed at 1.62 here, while the 1.8.9 player lowers it when sneaking or sleeping.
     */
    @Override
    public float method_2544() {
        return 1.62F;
    }
}
