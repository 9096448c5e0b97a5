package app.text;

import functions.Transform;

public final class CharSequenceMapKt {
    /**
     * Boxes the char at index and passes it to block; an index out of range throws.
     */
    public static Object getByIndex(CharSequence charSequence, int index, Transform block) {
        return block.apply(Character.valueOf(charSequence.charAt(index)));
    }
}
