package net.landavan.welmebex.qol.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A module that switches other modules as one: a child runs only while its own switch and the
 * group's are on, and keeps its own switch and settings when the group is turned off.
 */
public abstract class ModuleGroup extends Module {

    private final List<Module> children = new ArrayList<>();

    protected ModuleGroup(String id, String name, String description, Category category, String icon) {
        super(id, name, description, category, icon, true);
    }

    /** Puts the module in this group and hands it back. */
    public final <T extends Module> T adopt(T child) {
        child.parent = this;
        children.add(child);
        return child;
    }

    public final List<Module> children() {
        return Collections.unmodifiableList(children);
    }

    /** How many children have their own switch on. */
    public final int ownOn() {
        int on = 0;
        for (Module child : children) if (child.isOwnEnabled()) on++;
        return on;
    }
}
