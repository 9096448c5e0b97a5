package transport;

/**
 * Represents a priority for an event
 */
public enum Priority {
  /**
   * The default priority
   */
  DEFAULT,
  /**
   * Very low priority
   */
  VERY_LOW,
  /**
   * Highest priority
   */
  HIGHEST
}
