/*
 * Returns an iterable's iterator after Kotlin null checks on the iterable and on block, each
 * reported under the matching name argument; block is never invoked.
 */
package app.collections;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

import java.util.Iterator;

public final class IterablesKt {
    public static Iterator iterator(Iterable iterable, String operatorName, Function1 block, String worksWhenName) {
        Intrinsics.checkNotNullParameter(iterable, operatorName);
        Intrinsics.checkNotNullParameter(block, worksWhenName);
        return iterable.iterator();
    }
}
