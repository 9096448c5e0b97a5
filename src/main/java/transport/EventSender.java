package transport;

/**
 * Represents a transporter of {@link Event}s.
 */
public interface EventSender<T> {
  /**
   * Sends an event.
   *
   * @param event    an {@link Event}.
   */
  void send(Event<T> event, TransportCallback callback);

  /**
   * Sends an event without a callback.
   *
   * @param event an {@link Event}.
   */
  void enqueue(Event<T> event);
}
