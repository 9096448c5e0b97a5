/*
 * Shows a full-screen dialog that lets the user choose between two reading layouts and then starts
 * a prepared activity. The constructor inflates the layout, loads the private "status" preferences
 * and sets up the radio group before the confirm button, so the stored choice is already checked
 * when the dialog opens. A caller must pass the target through setIntent before the user touches
 * either control, because the radio listener writes an extra into that intent and the confirm
 * click starts it.
 */
package app.bookmenu;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Button;
import android.widget.RadioGroup;

import tw.edu.galverex.viis.ntl_vilib.R;

public class BigButtonDialog extends Dialog {

    public SharedPreferences prefs;
    public Intent intent;
    public Context context;

    public BigButtonDialog(Context context) {
        super(context, android.R.style.Theme_Light_NoTitleBar);
        setContentView(R.layout.dialog_check_big_button);
        this.context = context;
        prefs = context.getSharedPreferences("status", Context.MODE_PRIVATE);
        setupLayoutChoice();
        Button btnConfirm = findViewById(R.id.btn_confirm);
        // Starts the activity first and dismisses the dialog one second later through a Handler on
        // the creating thread's looper, so the dialog stays on screen while the new activity
        // appears.
        btnConfirm.setOnClickListener(v ->  {
                    context.startActivity(intent);
                    new Handler().postDelayed(this::dismiss, 1000);});
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    @SuppressLint("NonConstantResourceId")
    public final void setupLayoutChoice() {
        RadioGroup interfaceTypes = findViewById(R.id.interfaceType);
        // Any stored value other than 2 checks the first option, including the default 1 used when
        // nothing has been saved yet.
        int layoutType = prefs.getInt("readLayoutType", 1);
        if (layoutType == 2){
            interfaceTypes.check(R.id.interface2);
        } else {
            interfaceTypes.check(R.id.interface1);
        }
        interfaceTypes.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.interface1:
                    prefs.edit().putInt("readLayoutType", context.getResources().getInteger(R.integer.item_small_button)).apply();
                    intent.putExtra("readLayoutType", prefs.getInt("readLayoutType", 1));
                    break;
                case R.id.interface2:
                    prefs.edit().putInt("readLayoutType", context.getResources().getInteger(R.integer.item_big_button)).apply();
                    intent.putExtra("readLayoutType", prefs.getInt("readLayoutType", 1));
                    break;
                default:
                    break;
            }
        });
    }
}
