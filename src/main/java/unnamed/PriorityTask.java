package unnamed;

import com.squareup.picasso.Picasso;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A task for PriorityExecutor. Tasks run by priority, and tasks of equal priority in the order they
 * were created (sequence).
 */
public abstract class PriorityTask implements Runnable {
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    public final int sequence = SEQUENCE.incrementAndGet();
    public final Picasso.Priority priority;

    /** A null priority counts as NORMAL. */
    public PriorityTask(Picasso.Priority priority) {
        this.priority = priority != null ? priority : Picasso.Priority.NORMAL;
    }

    public Picasso.Priority getPriority() {
        return priority;
    }
}
