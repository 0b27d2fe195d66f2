/*
 * Lets an object report its Source through getSource.
 */
package unnamed;

public interface Sourced {
	Source getSource();
}
