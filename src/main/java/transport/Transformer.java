package transport;

/**
 * Represents a transformer which changes a instance into another instance
 * @param <T> source type
 * @param <U> target type
 */
public interface Transformer<T,U> {
  /**
   * Turns one source value into one target value.
   */
  U apply(T source);
}
