/*
 * Casts a submit node collector to a multi-buffer source and keeps nothing from it.
 */
package net.landavan.welmebex.client.util;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;

public class QueueTest {
    public static void test(SubmitNodeCollector queue) {
        // Throws ClassCastException when the queue's runtime class does not implement
        // MultiBufferSource.
        MultiBufferSource consumers = (MultiBufferSource) queue;
    }
}
