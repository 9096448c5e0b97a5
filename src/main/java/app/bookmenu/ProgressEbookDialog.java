package app.bookmenu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import tw.edu.galverex.viis.ntl_vilib.R;

/**
 * Shows a "loading" message, starts the reader activity set in intent, and closes once the
 * reader is on its way.
 */
public class ProgressEbookDialog extends ProgressDialog {

    public Intent intent;

    public ProgressEbookDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.epub_loading));
        setCancelable(false);
    }

    @Override
    public void show() {
        super.show();
        if (intent != null) getContext().startActivity(intent);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) dismiss();
            }
        }, 1000);
    }
}
