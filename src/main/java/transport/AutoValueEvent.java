/*
 * Immutable Event implementation holding an optional integer code, a required payload and a
 * required priority. The constructor rejects a null payload or priority, so equals, hashCode and
 * toString can dereference them without checks; only code is compared null-safely.
 */
package transport;

import androidx.annotation.Nullable;

public final class AutoValueEvent<T> extends Event<T> {

  public final Integer code;
  public final T payload;
  public final Priority priority;

  public AutoValueEvent(@Nullable Integer code, T payload, Priority priority) {
    this.code = code;
    if (payload == null) {
      throw new NullPointerException("Null payload");
    } else {
      this.payload = payload;
    }
    if (priority == null) {
      throw new NullPointerException("Null priority");
    } else {
      this.priority = priority;
    }
  }

  @Nullable
  @Override
  public Integer getCode() {
    return code;
  }

  @Override
  public T getPayload() {
    return payload;
  }

  @Override
  public Priority getPriority() {
    return priority;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any Event, not just this class, can compare equal, since the comparison goes through the
    // abstract getters.
    if (o instanceof Event) {
      Event<?> that = (Event<?>) o;
      return ((this.code == null) ? (that.getCode() == null) : this.code.equals(that.getCode()))
          && this.payload.equals(that.getPayload())
          && this.priority.equals(that.getPriority());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplying by 1000003 before XOR-ing each field mixes code, payload and priority in order;
    // a null code contributes 0.
    int h = 1;
    h *= 1000003;
    h ^= (code == null) ? 0 : code.hashCode();
    h *= 1000003;
    h ^= payload.hashCode();
    h *= 1000003;
    h ^= priority.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "Event{"
        + "code=" + code + ", "
        + "payload=" + payload + ", "
        + "priority=" + priority
        + "}";
  }

}
