/*
 * Screen base that keeps a parent screen: key code 1 goes back to that parent, and every other key
 * uses the normal handling.
 */
package net.landavan.welmebex.legacy;

import net.minecraft.class_1600;
import net.minecraft.class_388;

abstract class LegacyParentScreen extends class_388 {
  protected final class_388 parent;
  protected LegacyParentScreen(class_388 parent) { this.parent = parent; }

  @Override protected void method_1024(char character, int keyCode) {
    if (keyCode == 1) { class_1600.method_2965().method_2928(parent); return; }
    super.method_1024(character, keyCode);
  }
}
