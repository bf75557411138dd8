package net.landavan.welmebex.perf.core;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Cola de trabajo de assets con prioridad. Permite acotar el tiempo que los
 * assets pueden comer en un frame y sacar solo las piezas pendientes.
 * FIFO entre tareas de la misma prioridad.
 */
public final class TaskQueue {
    /**
     * seq breaks ties between equal priorities. The heap alone does not keep insertion order, so
     * without seq the FIFO order would be lost.
     */
    private record Entry(int priority, long seq, Runnable task) implements Comparable<Entry> {
        @Override
        public int compareTo(Entry other) {
            int byPriority = Integer.compare(priority, other.priority);
            return byPriority != 0 ? byPriority : Long.compare(seq, other.seq);
        }
    }

    private final PriorityBlockingQueue<Entry> queue = new PriorityBlockingQueue<>();
    private final AtomicLong counter = new AtomicLong();

    public void submit(int priority, Runnable task) {
        queue.add(new Entry(priority, counter.incrementAndGet(), task));
    }

    public int size() {
        return queue.size();
    }

    /** Prioridad (entero bajo) de la tarea mas urgente, o -1 si no hay. */
    public int peekPriority() {
        Entry head = queue.peek();
        return head == null ? -1 : head.priority;
    }

    /**
     * Saca y corre exactamente una tarea.
     * @return tiempo gastado en ms, o 0 si estaba vacia
     */
    public double runOne(LongSupplier clock, Consumer<Throwable> onError) {
        Entry entry = queue.poll();
        if (entry == null) return 0;
        long start = clock.getAsLong();
        try {
            entry.task.run();
        } catch (RuntimeException | Error error) {
            onError.accept(error);
        }
        // Nanoseconds to ms: 2,500,000 ns gives 2.5.
        return (clock.getAsLong() - start) / 1_000_000.0;
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    /**
     * Corre tareas hasta agotar la cola o el presupuesto de tiempo.
     * @param budgetNs presupuesto en nanosegundos
     * @param clock fuente de tiempo monotono (inyectable para tests)
     * @param onError recibe cada excepcion; se sigue con las demas
     * @return cantidad de tareas ejecutadas
     */
    public int pump(long budgetNs, LongSupplier clock,
                    Consumer<Throwable> onError) {
        // The budget is checked only after each task, so at least one task runs even with a budget
        // of 0, and a long task can overrun the budget.
        long end = clock.getAsLong() + budgetNs;
        int ran = 0;
        Entry entry;
        while ((entry = queue.poll()) != null) {
            try {
                entry.task.run();
            } catch (RuntimeException | Error error) {
                onError.accept(error);
            }
            // Failed tasks count as run.
            ran++;
            if (clock.getAsLong() >= end) break;
        }
        return ran;
    }
}
