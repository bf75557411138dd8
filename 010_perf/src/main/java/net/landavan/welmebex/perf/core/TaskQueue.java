package net.landavan.welmebex.perf.core;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Priority task queue driven by a time budget. Lower priority values run
 * first; FIFO within a priority. {@link #pump} stops once elapsed time
 * reaches the budget after a task completes.
 *
 * <p>Pure JDK, no Minecraft dependency.
 */
public final class TaskQueue {

    /**
     * Sorts by priority, then by seq. PriorityBlockingQueue gives no order among equal elements,
     * so seq is what makes equal priorities run in submission order.
     */
    private static final class Entry implements Comparable<Entry> {
        final int priority;
        final long seq;
        final Runnable task;

        Entry(int priority, long seq, Runnable task) {
            this.priority = priority;
            this.seq = seq;
            this.task = task;
        }

        @Override
        public int compareTo(Entry o) {
            int byPriority = Integer.compare(this.priority, o.priority);
            return byPriority != 0 ? byPriority : Long.compare(this.seq, o.seq);
        }
    }

    private final PriorityBlockingQueue<Entry> queue = new PriorityBlockingQueue<>();
    private final AtomicLong counter = new AtomicLong();

    public void submit(int priority, Runnable task) {
        // incrementAndGet gives every submit a distinct, increasing seq even across threads; the
        // first task gets 1.
        queue.add(new Entry(priority, counter.incrementAndGet(), task));
    }

    /** Nanosecond clock source. */
    public interface Clock {
        long nanoTime();
    }

    /** Receives errors thrown by tasks. */
    public interface ErrorHandler {
        void accept(Throwable t);
    }

    public int size() {
        return queue.size();
    }

    /** Peek the priority of the next task to run, or -1 if the queue is empty. */
    public int peekPriority() {
        Entry top = queue.peek();
        return top == null ? -1 : top.priority;
    }

    /**
     * Run a single task (the first in priority order) and return its elapsed ms.
     * Returns 0 when the queue is empty. Exceptions are passed to the handler.
     */
    public double runOne(Clock clock, ErrorHandler onError) {
        Entry e = queue.poll();
        if (e == null) {
            return 0.0;
        }
        long started = clock.nanoTime();
        try {
            e.task.run();
        } catch (RuntimeException | Error t) {
            // Task-level isolation: one bad task must not kill the pump.
            onError.accept(t);
        }
        // Nanoseconds to milliseconds, e.g. 2_500_000 ns gives 2.5. Time spent in onError is
        // included.
        return (clock.nanoTime() - started) / 1_000_000.0;
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    /** Discard all pending tasks. */
    public void clear() {
        queue.clear();
    }

    /**
     * Run tasks until the priority-ordered queue is empty or the budget is
     * exceeded. The budget is checked after each task, so at least one task
     * runs when the queue is not empty.
     *
     * @return the number of tasks that ran
     */
    public int pump(long budgetNanos, Clock clock, ErrorHandler onError) {
        // The end time is fixed before the first task, so a zero or negative budget still runs
        // exactly one task when the queue is not empty.
        long budgetEnd = clock.nanoTime() + budgetNanos;
        int ran = 0;
        Entry e;
        while ((e = queue.poll()) != null) {
            try {
                e.task.run();
            } catch (RuntimeException | Error t) {
                // Task-level isolation: one bad task must not kill the pump.
                onError.accept(t);
            }
            ran++;
            // Checked only after a task finishes, so a long task is never cut short. Tasks
            // submitted during the pump are polled in this same loop if time remains.
            if (clock.nanoTime() >= budgetEnd) {
                break;
            }
        }
        return ran;
    }
}
