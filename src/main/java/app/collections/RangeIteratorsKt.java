package app.collections;

import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;

public final class RangeIteratorsKt {
    /**
     * Wraps both bounds in an IntRange and returns that range's iterator.
     */
    public static IntIterator rangeTo(int receiver, int that) {
        return new IntRange(receiver, that).iterator();
    }
}
