/*
 * Builds and submits a sign-up form for an activity. onCreate loads the form's field list with
 * ActivityFormTask, then checkLoginState decides whether to log in first, ask about logging in, or
 * build the form at once. buildForm adds one row per field to the container, plus a final row of
 * buttons. In read-only mode the rows show the session user's stored values, masked where needed;
 * in edit mode they become EditTexts and Spinners. submitRegistration reads the rows back, maps
 * them to field names, adds the session account and sends everything with
 * ActivityRegistrationTask.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.asset.store.AesUtils;
import app.task.ActivityFormTask;
import app.task.ActivityRegistrationTask;
import app.task.LoginTask;
import app.task.TaskCallback;

import app.download.CatalogData;
import app.download.FieldOption;
import app.download.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivitySignUpConfirmPage extends BaseDrawerActivity {

    /**
     * Vertical layout that holds the field rows. Each row's child 1 is tagged with its index in
     * fields, and the last child is always the button row from addButtons.
     */
    public LinearLayout container;
    /**
     * Refreshed from Session.getInstance() by hasSession, buildForm and checkLoginState, so it
     * reflects the latest login before values are read from it.
     */
    public Session session = null;
    /**
     * Compared with the exact string "True"; any other value lets the user fill the form without
     * logging in.
     */
    public String needsLogIn = "False";
    /**
     * Field definitions from ActivityFormTask. Row tags index into this list, so it must not
     * change while a form built from it is on screen.
     */
    public List<CatalogData> fields = new ArrayList<>();
    /**
     * Set only by buildForm: true shows session values as plain text, false shows editable inputs.
     * submitRegistration uses it to decide how to read each row's child 1 view.
     */
    public boolean readOnly = true;

    /**
     * Appends the button row as the container's last child, which submitRegistration relies on
     * when it skips the final child. The second button depends on readOnly: "edit" rebuilds the
     * form in edit mode; "cancel" returns to read-only if a session exists, or else asks to leave.
     */
    public final void addButtons() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(0, 20, 0, 0);
        // Width 0 with weight 1 splits the row evenly between the two buttons, which share this
        // params object.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layoutParams.setMargins(10, 0, 10, 0);

        Button confirmButton = new Button(this);
        confirmButton.setText("確認報名");
        confirmButton.setBackgroundColor(Color.parseColor("#f88900"));
        confirmButton.setLayoutParams(layoutParams);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRegistration();
            }
        });
        layout.addView(confirmButton);
        if (readOnly) {
            Button editButton = new Button(this);
            editButton.setText("修改資料");
            editButton.setBackgroundColor(getResources().getColor(R.color.main_page_btn_bg));
            editButton.setLayoutParams(layoutParams);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The old rows are cleared first, so that buildForm's rows and the new button
                    // row do not stack under the existing ones.
                    clearContainer();
                    buildForm(false);
                }
            });
            layout.addView(editButton);
        } else {
            Button cancelButton = new Button(this);
            cancelButton.setText("取消");
            cancelButton.setBackgroundColor(getResources().getColor(R.color.main_page_btn_bg));
            cancelButton.setLayoutParams(layoutParams);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (hasSession()) {
                        clearContainer();
                        buildForm(true);
                    } else {
                        showExitDialog();
                    }
                }
            });
            layout.addView(cancelButton);
        }
        container.addView(layout);
    }

    /**
     * Adds a row for a "selection" field. Read-only mode shows one label through fillTextView;
     * edit mode shows a Spinner whose positions match the order of field.getItems(). The index tag
     * on child 1 lets submitRegistration find the field again.
     */
    public final void addSelectionRow(CatalogData field, int index) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        TextView titleTV = new TextView(this);
        titleTV.setText(field.getTitle());
        // Weights 2 (title) and 3 (value) give the title two fifths of the row width.
        titleTV.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        titleTV.setPadding(0, 0, 20, 0);
        titleTV.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        titleTV.setTextColor(Color.BLACK);
        titleTV.setTextAppearance(this, R.style.TextAppearance_AppCompat_Large);
        layout.addView(titleTV);

        if (readOnly) {
            TextView valueTV = new TextView(this);
            valueTV.setTag(index);
            valueTV.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3));
            valueTV.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            valueTV.setTextColor(Color.BLACK);
            valueTV.setTextAppearance(this, R.style.TextAppearance_AppCompat_Large);
            fillTextView(field, valueTV);
            layout.addView(valueTV);
        } else {
            List<FieldOption> options = field.getItems();
            int size = options.size();
            // The spinner's labels keep the item order, so getSelectedItemPosition is also the
            // item index sent on submit.
            String[] list = new String[size];
            for (int i = 0; i < size; i++) {
                list[i] = options.get(i).getLabel();
            }
            Spinner spinner = new Spinner(this);
            spinner.setTag(index);

            ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list);
            spinner.setAdapter(adapter);
            spinner.setLayoutParams(new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 3));
            layout.addView(spinner);
        }

        container.addView(layout);
    }

    /**
     * Adds a row for a "text" or "hidden" field. A hidden field still gets a full row, with
     * zero-height views and an empty title. It therefore stays invisible but is still walked by
     * submitRegistration, which sends its title as the value.
     */
    public final void addTextRow(CatalogData field, int index) {
        boolean hidden = "hidden".equals(field.getDirectory());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        TextView titleTV = new TextView(this);
        titleTV.setText(hidden ? "" : field.getTitle());
        // Height 0 for hidden fields collapses the row; width 0 is always set because the weights
        // decide the width.
        titleTV.setLayoutParams(new LinearLayout.LayoutParams(0,
                hidden ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        if (!hidden) {
            titleTV.setPadding(0,0,20,0);
        }
        titleTV.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        titleTV.setTextColor(Color.BLACK);
        titleTV.setTextAppearance(this, R.style.TextAppearance_AppCompat_Large);
        layout.addView(titleTV);

        if (readOnly) {
            TextView valueTV = new TextView(this);
            valueTV.setTag(index);
            valueTV.setLayoutParams(new LinearLayout.LayoutParams(0,
                    hidden ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT, 3));
            valueTV.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            valueTV.setTextColor(Color.BLACK);
            valueTV.setTextAppearance(this, R.style.TextAppearance_AppCompat_Large);
            fillTextView(field, valueTV);
            layout.addView(valueTV);
        } else {
            EditText valueET = new EditText(this);
            valueET.setTag(index); // Use tag to get the position of corresponding in fields
            valueET.setLayoutParams(new LinearLayout.LayoutParams(0,
                    hidden ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT, 3));
            valueET.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            valueET.setTextColor(Color.BLACK);
            valueET.setTextAppearance(this, R.style.TextAppearance_AppCompat_Large);
            fillEditText(field, valueET);
            // A field whose getSelected() is true shows its pre-filled value but cannot be edited.
            valueET.setEnabled(! field.getSelected());
            layout.addView(valueET);
        }

        container.addView(layout);
    }

    /**
     * Called once the field list arrives. If login is mandatory and there is no session, the login
     * dialog opens directly. If login is optional, the user is asked first and may choose to fill
     * the form by hand. An existing session goes straight to the read-only form.
     */
    public final void checkLoginState() {
        session = Session.getInstance();

        if (needsLogIn.equals("True")) {
            if (hasSession()) {
                buildForm(true);
            } else {
                showLoginDialog();
            }
        } else {
            if (hasSession()) {
                buildForm(true);
            } else {
                showLoginPrompt();
            }
        }
    }

    public final void clearContainer() {
        container.removeAllViews();
    }

    /**
     * Hides the last four characters when data.getExpanded() is true; otherwise it returns the
     * value unchanged. For example, "0912345678" (length 10) keeps its first 6 characters and
     * becomes "091234****", while "abc" (length 3) becomes "***".
     */
    public final String maskValue(String value, CatalogData data) {
        if (data.getExpanded()) {
            int length = value.length();
            if (length <=4) {
                value = "";
                for (int i=0; i<length; i++) {
                    value += "*";
                }
            } else {
                value = value.substring(0, length - 4);
                for (int i=0; i<4; i++) {
                    value += "*";
                }
            }
        }
        return value;
    }

    /**
     * Re-reads the singleton on each call, so a login that just finished counts, and the session
     * field is kept current for the callers that use it next.
     */
    public final boolean hasSession() {
        session = Session.getInstance();
        return session != null && session.getUserId() != null;
    }

    /**
     * Walks every row except the last (the buttons) and builds a name-to-value map. A text field
     * sends its typed or real session value, a selection field sends the item index as a string,
     * and a hidden field sends its title. Submission stops at the first empty field whose
     * getEnabled() is true. Empty optional values are left out of the map rather than sent as "".
     */
    public final void submitRegistration() {
        int size = container.getChildCount();
        HashMap<String, String> params = new HashMap<>();
        for (int i=0; i<size-1; i++) {
            LinearLayout layout = (LinearLayout) container.getChildAt(i);
            // The tag, not the row position, picks the field. Fields with other directory types
            // get no row, so row i and fields index can differ.
            int index = (Integer) layout.getChildAt(1).getTag();
            CatalogData data = fields.get(index);
            String id = data.getName();
            String directory = data.getDirectory();
            String value = "";

            if ("text".equals(directory)) {
                if (readOnly) {
                    // In read-only mode an expanded field shows masked text, so the unmasked
                    // session extra is sent when one exists; otherwise the displayed text is used.
                    Object real = data.getExpanded() ? session.getExtras().get(id) : null;
                    value = real != null ? (String) real : ((TextView) layout.getChildAt(1)).getText().toString();
                } else {
                    value = ((EditText) layout.getChildAt(1)).getText().toString();
                    // A pre-filled expanded field left unchanged still holds the masked session value.
                    Object real = data.getExpanded() && hasSession() ? session.getExtras().get(id) : null;
                    // For example, a session value "A123456789" pre-fills as "A12345****". If the
                    // box still reads exactly that, the real value is sent; any edit makes the
                    // typed text win.
                    if (real != null && value.equals(maskValue((String) real, data))) {
                        value = (String) real;
                    }
                }
            } else if ("selection".equals(directory)) {
                if (readOnly) {
                    String selected = ((TextView) layout.getChildAt(1)).getText().toString();
                    // The shown label is mapped back to its item position, giving the same index
                    // format that the Spinner branch produces.
                    value = String.valueOf(data.indexOf(selected));
                } else {
                    value = String.valueOf(((Spinner) layout.getChildAt(1)).getSelectedItemPosition());
                }
            } else if ("hidden".equals(directory)) {
                value = data.getTitle();
            }

            // getEnabled() acts as the required flag here. The dialog names the field's title, and
            // no request is sent.
            if (value.length() == 0 && data.getEnabled()) {
                showRequiredFieldError(data.getTitle());
                return;
            }
            if (value.length() != 0) {
                params.put(id, value);
            }
        }

        // When a session exists, the account is taken from it and added after all fields. A form
        // field named "account" would be overwritten.
        if (hasSession()) {
            params.put("account", session.getUserId());
        }

        // The result text returned by the task is shown in a dialog, and acknowledging it closes
        // this screen whatever the outcome.
        final ActivityRegistrationTask task = new ActivityRegistrationTask(this, params);
        task.setCallback(new TaskCallback() {
            @Override
            public void onComplete() {
                new AlertDialog.Builder(ActivitySignUpConfirmPage.this)
                        .setTitle(R.string.common_tips)
                        .setMessage(task.getResult())
                        .setPositiveButton(R.string.common_i_know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
        });
        task.execute();
    }

    /**
     * Pre-fills an edit-mode text box with the matching session extra, masked by maskValue, or
     * with "" when no one is logged in. Names not listed here leave the box empty for the user to
     * type into.
     */
    public final void fillEditText(CatalogData data, EditText view) {
        String name = data.getName();

        if ("personalid".equals(name)) {
            String id = hasSession() ? (String) session.getExtras().get("personalid") : "";
            view.setText(maskValue(id, data));
        } else if ("realname".equals(name)) {
            String realName = hasSession() ? (String) session.getExtras().get("realname") : "";
            view.setText(maskValue(realName, data));
        } else if ("birthdate".equals(name)) {
            String birthdate = hasSession() ? (String) session.getExtras().get("birthdate") : "";
            view.setText(maskValue(birthdate, data));
        } else if ("email".equals(name)) {
            String email = hasSession() ? (String) session.getExtras().get("email") : "";
            view.setText(maskValue(email, data));
        } else if ("homeaddr".equals(name)) {
            String homeaddr = hasSession() ? (String) session.getExtras().get("homeaddr") : "";
            view.setText(maskValue(homeaddr, data));
        } else if ("mailaddr".equals(name)) {
            String mailaddr = hasSession() ? (String) session.getExtras().get("mailaddr") : "";
            view.setText(maskValue(mailaddr, data));
        } else if ("phone".equals(name)) {
            String phone = hasSession() ? (String) session.getExtras().get("phone") : "";
            view.setText(maskValue(phone, data));
        } else if ("fax".equals(name)) {
            String fax = hasSession() ? (String) session.getExtras().get("fax") : "";
            view.setText(maskValue(fax, data));
        } else if ("Company".equals(name)) {
            String company = hasSession() ? (String) session.getExtras().get("Company") : "";
            view.setText(maskValue(company, data));
        } else if ("Position".equals(name)) {
            String position = hasSession() ? (String) session.getExtras().get("Position") : "";
            view.setText(maskValue(position, data));
        } else if ("MemberID".equals(name)) {
            String memberNum = hasSession() ? (String) session.getExtras().get("MemberID") : "";
            view.setText(maskValue(memberNum, data));
        }
    }

    /**
     * Sets the read-only text for a field from the session extras, masked by maskValue. It
     * dereferences session without a check, and is only reached through buildForm(true), which
     * every caller invokes only after a session with a user id exists. For "foodtype" and
     * "TransPort" the first item's label is shown, and names not listed leave the view blank.
     */
    public final void fillTextView(CatalogData data, TextView view) {
        String name = data.getName();

        if ("personalid".equals(name)) {
            view.setText(maskValue((String) session.getExtras().get("personalid"), data));
        } else if ("realname".equals(name)) {
            view.setText(maskValue((String) session.getExtras().get("realname"), data));
        } else if ("birthdate".equals(name)) {
            view.setText(maskValue((String) session.getExtras().get("birthdate"), data));
        } else if ("email".equals(name)) {
            view.setText(maskValue((String) session.getExtras().get("email"), data));
        } else if ("homeaddr".equals(name)) {
            view.setText(maskValue((String) session.getExtras().get("homeaddr"), data));
        } else if ("mailaddr".equals(name)) {
            view.setText(maskValue((String) session.getExtras().get("mailaddr"), data));
        } else if ("phone".equals(name)) {
            view.setText(maskValue((String) session.getExtras().get("phone"), data));
        } else if ("fax".equals(name)) {
            view.setText(maskValue((String) session.getExtras().get("fax"), data));
        } else if ("Company".equals(name)) {
            view.setText(maskValue((String) session.getExtras().get("Company"), data));
        } else if ("gender".equals(name)) {
            // The stored gender code "1" shows 男; any other value shows 女.
            String value = ((String) session.getExtras().get("gender")).equals("1") ? "男" : "女";
            view.setText(maskValue(value, data));
        } else if ("foodtype".equals(name)) {
            view.setText(maskValue(data.getItems().get(0).getLabel(), data));
        } else if ("Position".equals(name)) {
            view.setText(maskValue((String) session.getExtras().get("Position"), data));
        } else if ("TransPort".equals(name)) { // 交通工具使用預設值
            view.setText(maskValue(data.getItems().get(0).getLabel(), data));
        } else if ("Identity1".equals(name)) {
            // Identity1 is stored as an item index. A missing or empty value falls back to item 0,
            // for example "2" shows the third item's label.
            int index = 0;
            String value = ((String) session.getExtras().get("Identity1"));
            if (value != null && value.length() != 0) {
                index = Integer.parseInt(value);
            }
            view.setText(maskValue(data.getItems().get(index).getLabel(), data));
        } else if ("MemberID".equals(name)) {
            view.setText(maskValue((String) session.getExtras().get("MemberID"), data));
        }
    }

    /**
     * Reads activityId, topicId and needsLogIn from the launching intent's extras. The form
     * definition is loaded on the thread-pool executor. container is assigned before the task
     * starts because the completion callback builds rows into it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_confirm_page_layout);

        initViews();
        setToolbarTitle("報名資料確認");
        ((NtlApplication)getApplication()).resetQueue("報名資料確認");

        container = (LinearLayout) findViewById(R.id.confirmPageLL);
        Bundle bundle = getIntent().getExtras();
        String activityId = bundle.getString("activityId");
        String topicId = bundle.getString("topicId");
        needsLogIn = bundle.getString("needsLogIn");

        final ActivityFormTask task = new ActivityFormTask(this, activityId, topicId);
        task.setCallback(new TaskCallback() {
            @Override
            public void onComplete() {
                // The fields must be stored before checkLoginState, since every path that builds
                // the form reads them.
                fields = task.getFields();
                checkLoginState();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    /**
     * The toolbar's up button asks for confirmation before leaving, and the home icon opens the
     * navigation drawer. It returns false in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                showExitDialog();
                break;
            case R.id.home_icon:
                openDrawer();
        }
        return false;
    }

    /**
     * Sets readOnly from the argument before creating rows, because the row builders and
     * addButtons all read it. Rows are appended to whatever the container already holds, so
     * callers that rebuild clear it first. Fields whose directory is not "text", "hidden" or
     * "selection" get no row.
     */
    public final void buildForm(boolean loginSuccess) {

        readOnly = loginSuccess;

        session = Session.getInstance();

        int size = fields.size();
        for (int i=0; i<size; i++) {

            CatalogData field = fields.get(i);
            if ("text".equals(field.getDirectory()) || "hidden".equals(field.getDirectory())) {

                addTextRow(field, i);

            } else if ("selection".equals(field.getDirectory())) {

                addSelectionRow(field, i);

            }

        } // end: for

        addButtons();
    }

    /**
     * Shows a login dialog that cannot be dismissed by tapping outside it. Saved credentials
     * stored in the app files directory are filled in and the keep box is checked when the file
     * exists. A successful login with a user id builds the read-only form. Otherwise a toast is
     * shown and no form is built.
     */
    public void showLoginDialog() {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.login_dialog, null);
        String path = getApplication().getFilesDir().getAbsolutePath() + "/tmp.data";
        final CheckBox chkBox = (CheckBox) dialogView.findViewById(R.id.keepCb);

        File file = new File(path);
        if (file.exists()) {
            byte[] input = AesUtils.readFile(file);
            // Any failure while decrypting or splitting is printed and ignored, so the dialog
            // still opens with whatever fields had been filled.
            try {
                byte[] output = AesUtils.decrypt(input);
                // The decrypted text is split on commas, with the first part going to the account
                // box and the second to the password box.
                String[] values = new String(output).split(",");
                ((EditText)dialogView.findViewById(R.id.account)).setText(values[0]);
                ((EditText)dialogView.findViewById(R.id.pw)).setText(values[1]);
                chkBox.setChecked(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // no intent here, login directly
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.login);
        builder.setView(dialogView);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String account = ((EditText) dialogView.findViewById(R.id.account)).getText().toString();
                String pw = ((EditText) dialogView.findViewById(R.id.pw)).getText().toString();
                // The keep box state is passed to the task along with the entered credentials.
                final LoginTask loginTask = new LoginTask(ActivitySignUpConfirmPage.this, account, pw, chkBox.isChecked(), false);
                loginTask.setCallback(new TaskCallback() {
                    @Override
                    public void onComplete() {
                        if (loginTask.isLoggedIn()) {
                            // A reported login without a user id is treated as an error, because
                            // the read-only form reads all its values from the session.
                            if (Session.getInstance().getUserId() != null) {
                                buildForm(true);
                            } else {
                                Toast.makeText(ActivitySignUpConfirmPage.this, "系統錯誤，請重新登入", Toast.LENGTH_SHORT).show();
                            }
                        } else { // incorrect password
                            Toast.makeText(ActivitySignUpConfirmPage.this, "帳號密碼有錯誤，請重新登入", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                loginTask.execute();
            }
        });
        // Cancelling only closes the dialog and builds no form.
        builder.setNegativeButton(R.string.login_cancel, null);
        builder.create().show();

    }

    /**
     * Offers an optional login. Choosing yes opens the login dialog, and choosing no builds the
     * empty edit-mode form for manual entry.
     */
    public final void showLoginPrompt() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("是否要登入以自動代入個人資料？")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showLoginDialog();
                    }
                })
                .setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        buildForm(false);
                    }
                })
                .show();
    }

    /**
     * Shows which required field is empty. The form stays as it is, so the user can fill the field
     * and submit again.
     */
    public final void showRequiredFieldError(String title) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.common_tips)
                .setMessage(title + " 為必填欄位，請先填入後再行報名")
                .setPositiveButton(R.string.common_i_know, null)
                .show();
    }

    /**
     * Asks before closing the screen. It is used by the toolbar's up button and by the cancel
     * button when there is no session to return to.
     */
    public final void showExitDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.common_tips)
                .setMessage("您尚未完成報名，確定要離開嗎？")
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivitySignUpConfirmPage.this.finish();
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }
}
