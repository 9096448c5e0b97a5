package app.text;

import checks.NullChecks;
import functions.Transform;

public final class CharSequencesKt {
    /**
     * Null-checks receiver and block, then returns the length; block is never applied.
     */
    public static int length(CharSequence receiver, String operatorName, Transform block, String worksWhenName) {
        NullChecks.checkParameter(receiver, operatorName);
        NullChecks.checkParameter(block, worksWhenName);
        return receiver.length();
    }
}
