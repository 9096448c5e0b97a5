/*
 * Returns the sequence's length after Kotlin null checks on it and on block, using the two name
 * arguments as the reported parameter names; block itself is never called.
 */
package app.text;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

public final class CharSequencesKt {
    public static int length(CharSequence receiver, String operatorName, Function1 block, String worksWhenName) {
        Intrinsics.checkNotNullParameter(receiver, operatorName);
        Intrinsics.checkNotNullParameter(block, worksWhenName);
        return receiver.length();
    }
}
