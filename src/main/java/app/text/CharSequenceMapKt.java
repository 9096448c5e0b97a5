/*
 * Applies block to the boxed character at index and returns block's result.
 */
package app.text;

import kotlin.jvm.functions.Function1;

public final class CharSequenceMapKt {
    public static Object getByIndex(CharSequence charSequence, int index, Function1 block) {
        return block.invoke(Character.valueOf(charSequence.charAt(index)));
    }
}
