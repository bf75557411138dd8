package net.landavan.welmebex.perf.core;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public final class TaskQueue {

    /** A queued task with its priority and an arrival sequence used to break ties FIFO. */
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
        public int compareTo(Entry other) {
            int byPriority = Integer.compare(this.priority, other.priority);
            return byPriority != 0 ? byPriority : Long.compare(this.seq, other.seq);
        }
    }

    /** Injectable monotonic clock. */
    public interface Clock {
        long nanoTime();
    }

    /** Injectable error sink so a throwing task never escapes the drain. */
    public interface ErrorHandler {
        void accept(Throwable error);
    }

    private final PriorityBlockingQueue<Entry> queue = new PriorityBlockingQueue<>();
    private final AtomicLong counter = new AtomicLong();

    /** Queue a task to run later. Lower priority value runs sooner; ties are FIFO. */
    public void submit(int priority, Runnable task) {
        // incrementAndGet gives every submit a distinct, rising seq even across threads. That
        // keeps ties FIFO, which PriorityBlockingQueue alone does not.
        queue.add(new Entry(priority, counter.incrementAndGet(), task));
    }

    public int size() {
        return queue.size();
    }

    /** Priority of the next task to run, or -1 when the queue is empty (does not remove it). */
    public int peekPriority() {
        Entry head = queue.peek();
        // -1 is also a valid priority, so this alone cannot tell an empty queue from a queued -1
        // task.
        return head == null ? -1 : head.priority;
    }

    /** Run exactly one task, if any remain. Returns its wall duration in ms (0 if empty). */
    public double runOne(Clock clock, ErrorHandler onError) {
        Entry entry = queue.poll();
        if (entry == null) return 0.0;
        long t0 = clock.nanoTime();
        try {
            entry.task.run();
        } catch (RuntimeException | Error e) {
            onError.accept(e);
        }
        // The measured time includes any time spent in onError.
        return (clock.nanoTime() - t0) / 1_000_000.0;
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    /** Discard all pending tasks. */
    public void clear() {
        queue.clear();
    }

    /**
     * Run queued tasks (lowest priority value first, FIFO among ties) until the queue empties
     * OR the time budget is spent. A throwing task is reported to {@code onError} and skipped —
     * it never propagates. Returns how many tasks ran.
     */
    public int pump(long budgetNs, Clock clock, ErrorHandler onError) {
        long deadline = clock.nanoTime() + budgetNs;
        int ran = 0;
        Entry entry;
        while ((entry = queue.poll()) != null) {
            try {
                entry.task.run();
            } catch (RuntimeException | Error e) {
                onError.accept(e);
            }
            ran++;
            // The deadline is checked only after a task, so one task always runs, even with a zero
            // or negative budget. The last task may overrun the budget.
            if (clock.nanoTime() >= deadline) break;
        }
        return ran;
    }
}
