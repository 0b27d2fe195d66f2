package unnamed;

/**
 * A Cache that holds at most capacity objects.
 */
public class BoundedCache<T> implements Cache<T> {
    private final Object[] pool;

    public BoundedCache(int capacity) {
        pool = new Object[capacity];
    }
}
