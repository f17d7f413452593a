package ipsk.persistence;

/**
 * Marks a type that provides an entity manager.
 */
public interface EntityManagerProvider {
}
