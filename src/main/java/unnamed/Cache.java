package unnamed;

/**
 * A pool of reusable objects.
 */
public interface Cache<T> {
}
