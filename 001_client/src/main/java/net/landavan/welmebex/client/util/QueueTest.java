package net.landavan.welmebex.client.util;

import net.minecraft.class_11659;
import net.minecraft.class_4597;

public class QueueTest {
    public static void test(class_11659 queue) {
        class_4597 consumers = (class_4597) queue;
    }
}
