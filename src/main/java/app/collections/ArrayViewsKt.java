/*
 * Exposes an array as a fixed-size List backed by that array.
 */
package app.collections;

import java.util.Arrays;
import java.util.List;

public class ArrayViewsKt {
    public static <T> List<T> asList(T[] receiver) {
        return Arrays.asList(receiver);
    }
}
