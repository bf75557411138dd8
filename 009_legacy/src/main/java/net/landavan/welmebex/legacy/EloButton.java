/*
 * Draws a button with Glass and EloSkin and then calls method_893. Its highlight eases toward 1
 * while the mouse is inside its rectangle and field_1055 is set, and toward 0 otherwise.
 */
package net.landavan.welmebex.legacy;

import net.landavan.welmebex.legacy.glass.Glass;
import net.minecraft.class_1600;
import net.minecraft.class_356;

/** Native button with the shared glass fill and a gentle highlight cross-fade. */
final class EloButton extends class_356 {
    private long lastFrame;
    private float highlight;

    EloButton(int id, int x, int y, String label) { super(id, x, y, label); }

    EloButton(int id, int x, int y, int width, int height, String label) {
        super(id, x, y, width, height, label);
    }

    @Override public void method_891(class_1600 client, int mouseX, int mouseY) {
        if (!field_1056) return;
        field_5056 = mouseX >= field_1051 && mouseY >= field_1052
                && mouseX < field_1051 + field_1049 && mouseY < field_1052 + field_1050;
        final boolean lit = field_5056 && field_1055;
        final long now = System.nanoTime();
        // Each frame closes the gap by the elapsed time over 90 ms, capped at 1. A 16 ms frame
        // moves the highlight from 0 to about 0.18, and the first frame jumps straight to the
        // target.
        final float step = lastFrame == 0L ? 1f : Math.min(1f, (now - lastFrame) / 90_000_000f);
        lastFrame = now;
        highlight += ((lit ? 1f : 0f) - highlight) * step;
        Glass.button(field_1051, field_1052, field_1049, field_1050, "", highlight, false,
                field_1055, 0.82f);
        EloSkin.buttonLabel(field_1053, field_1051, field_1052, field_1049, field_1050,
                highlight, field_1055);
        method_893(client, mouseX, mouseY);
    }
}
