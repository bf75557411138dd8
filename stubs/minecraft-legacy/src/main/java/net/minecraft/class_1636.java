// Stand-in for the 1.8.9 dynamic texture (intermediary class_1636): an image to upload.
package net.minecraft;

import java.awt.image.BufferedImage;

public class class_1636 {
    public class_1636(BufferedImage image) {
    }
}
