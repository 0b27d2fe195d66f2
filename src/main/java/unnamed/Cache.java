package unnamed;

/**
 * A pool of reusable objects.
 */
public interface Cache<T> {

    /** Takes an object out of the pool, or returns null when the pool is empty. */
    T acquire();

    /** Puts an object back into the pool. Returns false when the pool is full. */
    boolean release(T instance);
}
