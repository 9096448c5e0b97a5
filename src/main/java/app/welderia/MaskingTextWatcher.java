/*
 * Keeps realText as a mirror of the user's edits: beforeTextChanged removes the replaced range and
 * onTextChanged inserts the new characters. afterTextChanged then rewrites the field with a masked
 * copy of realText. The masking flag is set only during that rewrite, so the three callbacks
 * ignore the change the watcher makes itself.
 */
package app.welderia;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Shows an account number with its middle characters (the 4th to the 7th) as '*', while
 * getRealText() keeps what was typed or set.
 */
public class MaskingTextWatcher implements TextWatcher {

    public static final char MASK = '*';
    public static final int MASK_START = 3;
    public static final int MASK_END = 7;

    public final EditText editText;
    public final StringBuilder realText = new StringBuilder();
    public boolean masking = false;

    public MaskingTextWatcher(EditText editText) {
        this.editText = editText;
    }

    public String getRealText() {
        return realText.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!masking) {
            // Removes the replaced characters; the end is clamped because the visible text may be
            // longer than realText.
            realText.delete(start, Math.min(start + count, realText.length()));
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!masking) {
            // Copies only the newly typed characters from the visible text, so any '*' already
            // shown never reaches realText.
            realText.insert(Math.min(start, realText.length()), s.subSequence(start, start + count));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (masking) {
            return;
        }
        StringBuilder shown = new StringBuilder(realText);
        // Masks indexes 3 to 6: "1234567890" shows as "123****890", and a five-character "12345"
        // shows as "123**".
        for (int i = MASK_START; i < Math.min(MASK_END, shown.length()); i++) {
            shown.setCharAt(i, MASK);
        }
        if (!shown.toString().equals(s.toString())) {
            // Without the flag, the replace below would fire the callbacks again and copy the '*'
            // characters into realText.
            masking = true;
            // The cursor is saved because replacing the whole text moves it.
            int selection = editText.getSelectionEnd();
            s.replace(0, s.length(), shown);
            if (selection >= 0 && selection <= s.length()) {
                editText.setSelection(selection);
            }
            masking = false;
        }
    }
}
