// Stand-in for the 1.8.9 chat style (intermediary class_1986): colour, underline, click and hover events.
package net.minecraft;

public class class_1986 {
    private class_1442 color;
    private boolean underline;
    private class_1980 click;
    private class_1984 hover;

    public class_1986 method_7486(class_1442 color) {
        this.color = color;
        return this;
    }

    public class_1986 method_7506(boolean underline) {
        this.underline = underline;
        return this;
    }

    public class_1986 method_7487(class_1980 click) {
        this.click = click;
        return this;
    }

    public class_1986 method_7488(class_1984 hover) {
        this.hover = hover;
        return this;
    }

    public class_1980 method_7515() {
        return click;
    }

    public class_1984 method_7517() {
        return hover;
    }

    /** A copy that can be changed without changing this style. */
    public class_1986 method_7521() {
        class_1986 copy = new class_1986();
        copy.color = color;
        copy.underline = underline;
        copy.click = click;
        copy.hover = hover;
        return copy;
    }
}
