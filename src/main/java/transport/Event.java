/*
 * Defines the abstract event type and its factory methods. Each factory pairs an optional code
 * with one of the three priorities and builds an AutoValueEvent, whose constructor rejects a null
 * payload.
 */
package transport;

import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class Event<T> {

  /**
   * Creates an event.
   */
  public static <T> Event<T> ofCodeDefault(int code, T payload) {
    return new AutoValueEvent<>(code, payload, Priority.DEFAULT);
  }

  public static <T> Event<T> ofDefault(T payload) {
    return new AutoValueEvent<>(null, payload, Priority.DEFAULT);
  }

  public static <T> Event<T> ofCodeVeryLow(int code, T payload) {
    return new AutoValueEvent<>(code, payload, Priority.VERY_LOW);
  }

  public static <T> Event<T> ofVeryLow(T payload) {
    return new AutoValueEvent<>(null, payload, Priority.VERY_LOW);
  }

  public static <T> Event<T> ofCodeHighest(int code, T payload) {
    return new AutoValueEvent<>(code, payload, Priority.HIGHEST);
  }

  public static <T> Event<T> ofHighest(T payload) {
    return new AutoValueEvent<>(null, payload, Priority.HIGHEST);
  }

  @Nullable
  public abstract Integer getCode();

  public abstract T getPayload();

  public abstract Priority getPriority();

}
