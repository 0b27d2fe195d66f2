package unnamed;

/** Where an object came from, as returned by Sourced.getSource(). */
public interface Source {
}
