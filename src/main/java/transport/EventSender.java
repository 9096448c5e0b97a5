package transport;

import com.google.android.datatransport.TransportScheduleCallback;

/**
 * Represents a transporter of {@link Event}s.
 */
public interface EventSender<T> {
  /**
   * Sends an event.
   *
   * @param event    an {@link Event}.
   */
  void send(Event<T> event, TransportScheduleCallback callback);

  /**
   * Sends an event without a callback.
   *
   * @param event an {@link Event}.
   */
  void enqueue(Event<T> event);
}
