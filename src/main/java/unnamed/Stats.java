package unnamed;

/**
 * Counter shared between screens (reset at start, counted up by the re-upload precheck).
 */
public class Stats {

    public static int count = 0;
}
