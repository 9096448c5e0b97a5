package app.collections;

import ranges.IntSpan;

public final class RangeIteratorsKt {
    /**
     * Wraps both bounds in an IntSpan and returns that span's cursor.
     */
    public static IntCursor rangeTo(int receiver, int that) {
        return new IntSpan(receiver, that).iterator();
    }
}
