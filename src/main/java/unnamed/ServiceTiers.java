/*
 * Holds the tier ServicesFragment uses when it has no arguments.
 */
package unnamed;

public class ServiceTiers {
    public static int DEFAULT_TIER;
}
