/*
 * Wraps a non-null name as a value object: two encodings are equal exactly when their names are
 * equal, and hashCode is derived from the name alone.
 */
package transport;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Represents an encoding, which is just a name.
 */
public final class Encoding {
  public final String name;

  public Encoding(@NonNull String name) {
    if (name == null) {
      throw new NullPointerException("name is null");
    }
    this.name = name;
  }

  public static Encoding of(@NonNull String name) {
    return new Encoding(name);
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Encoding)) {
      return false;
    }
    Encoding that = (Encoding) o;

    return this.name.equals(that.name);
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= name.hashCode();
    return h;
  }

  @NonNull
  @Override
  public String toString() {
    return "Encoding{" +
        "name=\"" + name + "\"" +
        "}";
  }
}
