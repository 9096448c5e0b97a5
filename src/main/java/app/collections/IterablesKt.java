package app.collections;

import checks.NullChecks;
import functions.Transform;

import java.util.Iterator;

public final class IterablesKt {
    /**
     * Both arguments are null-checked, but block is never applied; only the plain iterator is
     * returned.
     */
    public static Iterator iterator(Iterable iterable, String operatorName, Transform block, String worksWhenName) {
        NullChecks.checkParameter(iterable, operatorName);
        NullChecks.checkParameter(block, worksWhenName);
        return iterable.iterator();
    }
}
