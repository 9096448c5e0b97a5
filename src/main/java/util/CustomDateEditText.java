/*
 * A date field that cannot be typed into. init makes it unfocusable but clickable, and each tap
 * calls showDatePicker. That opens a DatePickerDialog starting on today's date and passes the
 * user's choice to the listener most recently stored by setNewOnDateSetListener. All three
 * constructors run init, so a view inflated from a layout behaves the same as one built in code.
 */
package util;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.util.Calendar;

/**
 * A date field: it takes no typing, and a tap opens a DatePickerDialog whose choice goes to the
 * listener set with setNewOnDateSetListener.
 */
public class CustomDateEditText extends EditText {
    /**
     * Stays null until setNewOnDateSetListener is called; the dialog is then built with a null
     * listener and nothing receives the picked date.
     */
    public DatePickerDialog.OnDateSetListener dateSetListener;

    public CustomDateEditText(Context context) {
        super(context);
        init();
    }

    public CustomDateEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomDateEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Without focus the soft keyboard never opens, so the text changes only when code sets it.
        setFocusable(false);
        setClickable(true);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
    }

    public void setNewOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        this.dateSetListener = listener;
    }

    public void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so the listener also gets 0
        // for January.
        new DatePickerDialog(getContext(), dateSetListener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
