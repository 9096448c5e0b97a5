/*
 * Builds a sign-up or questionnaire form at runtime from the QuestionnaireDetail records passed in
 * the starting intent, then posts the answers to one of two server endpoints. onCreate reads the
 * extras and, after a one-second delay, calls buildForm. buildForm adds a label and an input
 * widget for each record to the container and tags each widget with the record's ID as a string.
 * submitListener later walks the same list, finds each widget by that tag, checks required answers
 * and joins the answers into two comma-separated strings. submitForm sends them through
 * FormPostTask and shows the outcome in a dialog.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.task.FormPostTask;
import app.task.TaskCallback;

import data.questionnaire.QuestionnaireDetail;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class GenerateFormSignUpActivity extends BaseDrawerActivity {

    /**
     * Vertical layout that holds every generated row. Its measured width is also the pixel width
     * of dividers, spacers and text fields, so it must be laid out before buildForm runs.
     */
    public LinearLayout container;
    /**
     * Question records from the intent. buildForm and submitListener both iterate this list in the
     * same order and match widgets by ID.
     */
    public List<QuestionnaireDetail> questionnaireDetails;
    public String itemId;
    /**
     * 0 selects the activity sign-up endpoint and title; any other value selects the questionnaire
     * ones.
     */
    public int formType;
    public String title;
    public ProgressDialog progressDialog;
    /**
     * Runs the delayed form build; onDestroy clears it.
     */
    private Handler handler;

    /**
     * Delimiter that splits Option into choices and joins several checked checkbox answers, e.g.
     * option "A::B::C" gives three choices.
     */
    public final String separator = "::";

    public final void addDivider() {
        View divider = new View(this);
        divider.setBackgroundColor(Color.GRAY);
        container.addView(divider, container.getWidth(), 4);
    }

    /**
     * Works like addDivider but is transparent and 25 px high, and serves only for vertical
     * spacing.
     */
    public final void addSpacer() {
        View spacer = new View(this);
        spacer.setBackgroundColor(Color.TRANSPARENT);
        container.addView(spacer, container.getWidth(), 25);
    }

    /**
     * Returns title unchanged for optional questions and appends the required marker for required
     * ones. The visible label can therefore differ from qd.Title, which the required dialog uses
     * instead.
     */
    public final String withRequiredMark(QuestionnaireDetail qd, String title) {
        String label = title;

        if (qd.Required) {
            label = title + "(必填)";
        }

        return label;
    }

    /**
     * Adds the label line, plus a second line for the description only when content is non-empty.
     * Section headings pass section=true to make the label bold.
     */
    public final void addLabel(LinearLayout container, String label, String content, float fontSize, boolean section) {
        {
            TextView tv = new TextView(this);
            tv.setText(label);
            tv.setTextSize(fontSize);

            if (section) {
                tv.setTypeface(null, Typeface.BOLD);
            }

            container.addView(tv);
        }

        if (!TextUtils.isEmpty(content)) {
            TextView tv = new TextView(this);
            tv.setText(content);
            tv.setTextSize(fontSize);

            // Turns URLs, email addresses, phone numbers and map addresses in the description into
            // links, and the movement method makes those links respond to taps.
            tv.setAutoLinkMask(Linkify.ALL);
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            container.addView(tv);
        }
    }

    /**
     * Converts density-independent pixels to physical pixels for the current screen, e.g. 120 dp
     * on a display with density 2.0 gives 240 px; the cast truncates any fraction.
     */
    public final int dpToPx(int dp) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Appends one block per question in list order, then the submit and back buttons. Each
     * question runs in its own try, so a malformed record, such as a level option with fewer than
     * four parts or a non-numeric bound, stops only that question. Views already added for it stay
     * on screen, and the loop moves on to the next record.
     */
    public final void buildForm() {
        for (QuestionnaireDetail qd : questionnaireDetails) {
            try {
                String id = Integer.toString(qd.ID);
                String label = withRequiredMark(qd, qd.Title);
                String content = qd.Content;
                String type = qd.Type;
                String option = qd.Option;
                String defaultValue = qd.Value;

                float labelFont = 16;

                // Section headings use a 20 sp label instead of 16 and get a spacer above and a
                // divider below. They add no input widget, so submitListener collects nothing for
                // them.
                if ("section".equalsIgnoreCase(type)) {
                    labelFont = 20;
                }

                if ("section".equalsIgnoreCase(type)) {
                    addSpacer();
                    addLabel(this.container, label, content, labelFont, true);
                    addDivider();
                } else {
                    addLabel(this.container, label, content, labelFont, false);
                }

                if ("radio".equalsIgnoreCase(type)) {
                    // Each choice becomes a radio button whose id is its index, so the checked id
                    // equals the child position that submitListener reads back with getChildAt.
                    String[] radioLabels = option.split(separator);

                    RadioGroup radioGroup = new RadioGroup(this);

                    for (int i = 0; i < radioLabels.length; i++) {
                        String radioLabel = radioLabels[i];

                        RadioButton rb = new RadioButton(this);
                        rb.setText(radioLabel);
                        rb.setId(i);

                        // A choice is preselected only when it exactly matches the stored Value;
                        // an empty Value leaves the group unselected.
                        if (!TextUtils.isEmpty(defaultValue) && radioLabel.equals(defaultValue)) {
                            rb.setChecked(true);
                        }

                        radioGroup.addView(rb);
                    }

                    // The question ID as a String is the key that submitListener passes to
                    // findViewWithTag, which returns the first view carrying that tag.
                    radioGroup.setTag(id);

                    this.container.addView(radioGroup);
                    addDivider();
                } else if ("checkbox".equalsIgnoreCase(type)) {
                    String[] checkboxitem = option.split(separator);

                    // Checkboxes go in a plain vertical layout rather than a group, so several can
                    // be checked at once. Unlike radio questions, no default is applied.
                    LinearLayout checkboxGroup = new LinearLayout(this);
                    checkboxGroup.setOrientation(LinearLayout.VERTICAL);

                    for (String item : checkboxitem) {
                        CheckBox t = new CheckBox(this);
                        t.setText(item);
                        checkboxGroup.addView(t);
                    }

                    checkboxGroup.setTag(id);
                    this.container.addView(checkboxGroup);
                    addDivider();

                } else if ("text".equalsIgnoreCase(type)) {
                    // Text field 150 px high. The textarea branch differs only in height (300 px)
                    // and shares the same length limit and preset Value.
                    EditText et = new EditText(this);
                    et.setGravity(Gravity.TOP);
                    et.setTag(id);
                    et.setHint("請輸入");

                    // The maximum input length comes from an integer resource and is enforced by a
                    // LengthFilter, which drops typed or pasted characters beyond it.
                    int maxLength = getResources().getInteger(R.integer.search_field_max_length);

                    InputFilter[] filters = new InputFilter[1];
                    filters[0] = new InputFilter.LengthFilter(maxLength);
                    et.setFilters(filters);

                    if (!TextUtils.isEmpty(defaultValue)) {
                        et.setText(defaultValue);
                    }

                    this.container.addView(et, container.getWidth(), 150);
                } else if ("textarea".equalsIgnoreCase(type)) {
                    EditText et = new EditText(this);
                    et.setGravity(Gravity.TOP);
                    et.setTag(id);
                    et.setHint("請輸入");

                    int maxLength = getResources().getInteger(R.integer.search_field_max_length);

                    InputFilter[] filters = new InputFilter[1];
                    filters[0] = new InputFilter.LengthFilter(maxLength);
                    et.setFilters(filters);

                    if (!TextUtils.isEmpty(defaultValue)) {
                        et.setText(defaultValue);
                    }

                    this.container.addView(et, container.getWidth(), 300);
                } else if ("level".equalsIgnoreCase(type)) {
                    // option: 最小值::左側文字::最大值::右側文字
                    String[] options = option.split(separator);

                    // Example: option "1::Poor::5::Good" gives min 1, left text Poor, max 5 and
                    // right text Good.
                    int min = Integer.parseInt(options[0]);
                    String leftText = options[1];

                    int max = Integer.parseInt(options[2]);
                    String rightText = options[3];

                    // Despite its name the row is vertical: the left text, the scale and the right
                    // text stack from top to bottom.
                    LinearLayout levelRow = new LinearLayout(this);
                    levelRow.setOrientation(LinearLayout.VERTICAL);

                    {
                        TextView v = new TextView(this);
                        v.setText(leftText);
                        v.setWidth(160);
                        levelRow.addView(v);
                    }

                    {
                        // With min 1 and max 5 this creates buttons labeled 1 to 5 with ids 0 to
                        // 4; if max is below min, no buttons are created.
                        RadioGroup radioGroup = new RadioGroup(this);

                        // buttonId starts at 0 so that, as with radio questions, each id equals the
                        // child position.
                        for (int i = min, buttonId = 0; i <= max; i++, buttonId++) {
                            String radioLabel = Integer.toString(i);

                            RadioButton rb = new RadioButton(this);
                            rb.setText(radioLabel);
                            rb.setId(buttonId);
                            radioGroup.addView(rb);
                        }

                        radioGroup.setTag(id);
                        levelRow.addView(radioGroup);
                    }

                    {
                        TextView v = new TextView(this);
                        v.setText(rightText);
                        v.setWidth(160);
                        levelRow.addView(v);
                    }

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Margins of 20 px above and below separate the scale from the neighbouring
                    // rows.
                    params.setMargins(0, 20, 0, 20);

                    this.container.addView(levelRow, params);

                    addDivider();
                }
                // Runs after every question, including sections, so each block ends with 25 px of
                // space.
                addSpacer();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }

        addSpacer();

        {
            // Centered row with a 120 dp submit button and a back button offset 40 dp to its
            // right, both as tall as the form_height dimension.
            LinearLayout buttonsRow = new LinearLayout(this);
            buttonsRow.setOrientation(LinearLayout.HORIZONTAL);
            buttonsRow.setGravity(Gravity.CENTER);

            {
                Button btn = new Button(this);
                btn.setText("送出");
                btn.setOnClickListener(submitListener);
                btn.setBackgroundResource(R.drawable.orange_round_btn);

                buttonsRow.addView(btn, dpToPx(120), getDimenPx(R.dimen.form_height));
            }

            {
                Button btn = new Button(this);
                btn.setText("回上一頁");
                btn.setOnClickListener(backListener);
                btn.setBackgroundResource(R.drawable.white_round_btn);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(120), getDimenPx(R.dimen.form_height));
                params.setMargins(dpToPx(40), 0, 0, 0);

                buttonsRow.addView(btn, params);
            }

            container.addView(buttonsRow);
        }

        addSpacer();
    }

    /**
     * Returns a dimension resource in pixels, truncated to int.
     */
    public final int getDimenPx(int res) {
        return (int) getResources().getDimension(res);
    }

    /**
     * Shows an alert naming the missing field. Its button does nothing beyond the dialog's own
     * dismissal, so the user stays on the form to fill the field in.
     */
    public final void showRequiredDialog(final String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("欄位必填:" + title);

        builder.setPositiveButton("確定",
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog, int id) {
                    }
                });

        builder.show();
    }

    /**
     * Result dialog that cannot be cancelled: back presses and outside taps are ignored, and only
     * the confirm button dismisses it. That button finishes the activity when closeActivity is
     * true.
     */
    public final void showMessageDialog(String title, String message, final boolean closeActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.common_confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog, int id) {
                        if (closeActivity) {
                            finish();
                        }
                    }
                });

        builder.show();
    }

    /**
     * Chooses the endpoint by formType and posts the item ID and the answer map through
     * FormPostTask. The callback shows a success dialog that closes the activity only when
     * getSuccess returns the string "true". Otherwise it shows the task's message and keeps the
     * form open.
     */
    public final void submitForm(Map<String, Object> params) {
        String api = null;

        if (formType == 0) {
            // 活動詳情(活動報名)
            api = "/api/ntlwebpacWs/addActivityDetail";
        } else {
            // 問卷調查
            api = "/api/ntlwebpacWs/addQuestionnaireResult";
        }

        // task is final so the anonymous callback can read its result fields after completion.
        final FormPostTask task = new FormPostTask(this, api, itemId, params);
        task.addListener(new TaskCallback() {
            // call server handle post and return
            @Override
            public void onComplete() {
                String success = task.getSuccess();

                if ("true".equals(success)) {
                    showMessageDialog(null, "上傳成功", true);
                } else {
                    String message = task.getMessage();
                    showMessageDialog(null, message, false);
                }
            }
        });

        task.execute();
    }

    /**
     * A required question that is unanswered, or whose widget lookup fails, shows the required
     * dialog and returns without sending anything.
     */
    public View.OnClickListener submitListener = new View.OnClickListener() {

        /**
         * 主要流程：
         *  1.如果非必填欄位且欄位是空的，則不做輸出；必填欄位是空的則提示並中止。 2.把RadioButton、CheckBox、EditText的值串接成字串。3.再轉成HashMap，POST至Server。
         */
        @Override
        public void onClick(View v) {
            // Each answered question appends its ID and its answer, so both strings stay aligned
            // by position. For example, answering question 3 with Yes and checking A and B on
            // question 7 gives "3,7," and "Yes,A::B," before trimming.
            String questionnaireDetailID = "";
            String result = "";

            //使用迴圈看使用者填寫結果
            do {
                // The do-while(false) runs this loop once; a return inside it leaves the whole
                // handler.
                for (QuestionnaireDetail qd : questionnaireDetails) {
                    try {
                        String nid = Integer.toString(qd.ID);
                        String type = qd.Type;
                        boolean required = qd.Required;

                        if ("radio".equalsIgnoreCase(type)) {
                            // Finds the view tagged in buildForm; if it is missing, the exception
                            // below skips this question, or aborts the submission if it is
                            // required.
                            RadioGroup radioGroup = (RadioGroup) container.findViewWithTag(nid);

                            int selectedId = radioGroup.getCheckedRadioButtonId();

                            if (selectedId != View.NO_ID) {
                                // Relies on buildForm having set each button's id to its child
                                // index, so the checked id is also that button's position.
                                RadioButton radio = (RadioButton) radioGroup.getChildAt(radioGroup.getCheckedRadioButtonId());
                                CharSequence value = radio.getText();

                                Objects.toString(value);

                                questionnaireDetailID += nid + ",";
                                // Answers are URL-encoded in UTF-8 before joining, so commas or
                                // colons typed by the user become escape sequences and cannot be
                                // confused with the delimiters.
                                result += URLEncoder.encode(radio.getText().toString(), "utf-8") + ",";
                            } else if (required) {
                                // 必填欄位
                                showRequiredDialog(qd.Title);
                                return;
                            }
                        } else if ("checkbox".equalsIgnoreCase(type)) {
                            LinearLayout layout = (LinearLayout) container.findViewWithTag(nid);

                            String values = "";

                            // Walks every child checkbox. Checked labels are encoded one by one
                            // and joined with the separator, so the :: between them stays
                            // unencoded.
                            int count = layout.getChildCount();

                            CheckBox checkbox;
                            String item;

                            for (int i = 0; i < count; i++) {
                                checkbox = (CheckBox) layout.getChildAt(i);

                                if (checkbox.isChecked()) {
                                    item = checkbox.getText().toString();

                                    if (values.length() > 0) {
                                        values += separator;
                                    }

                                    values += URLEncoder.encode(item, "utf-8");
                                }
                            }

                            if (values.length() > 0) {
                                questionnaireDetailID += nid + ",";
                                result += values + ",";
                            } else if (required) {
                                // 必填欄位
                                showRequiredDialog(qd.Title);
                                return;
                            }
                        } else if ("textarea".equalsIgnoreCase(type)) {
                            EditText edit = (EditText) container.findViewWithTag(nid);

                            // Whitespace-only input trims to empty and counts as unanswered.
                            String value = edit.getText().toString().trim();

                            if (value.length() > 0) {
                                questionnaireDetailID += nid + ",";
                                result += URLEncoder.encode(value, "utf-8") + ",";
                            } else if (required) {
                                // 必填欄位
                                showRequiredDialog(qd.Title);
                                return;
                            }
                        } else if ("text".equalsIgnoreCase(type)) {
                            EditText edit = (EditText) container.findViewWithTag(nid);

                            String value = edit.getText().toString().trim();

                            if (value.length() > 0) {
                                questionnaireDetailID += nid + ",";
                                result += URLEncoder.encode(value, "utf-8") + ",";
                            } else if (required) {
                                // 必填欄位
                                showRequiredDialog(qd.Title);
                                return;
                            }
                        } else if ("level".equalsIgnoreCase(type)) {
                            RadioGroup radioGroup = (RadioGroup) container.findViewWithTag(nid);

                            int selectedId = radioGroup.getCheckedRadioButtonId();

                            if (selectedId != View.NO_ID) {
                                RadioButton radio = (RadioButton) radioGroup.getChildAt(radioGroup.getCheckedRadioButtonId());
                                CharSequence value = radio.getText();

                                Objects.toString(value);

                                questionnaireDetailID += nid + ",";
                                result += URLEncoder.encode(radio.getText().toString(), "utf-8") + ",";
                            } else if (required) {
                                // 必填欄位
                                showRequiredDialog(qd.Title);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // When a question's widget was never built, for example because its build
                        // threw, the lookup returns null and the next call throws here. Optional
                        // questions are then left out of the submission without any message.
                        e.printStackTrace();
                        // 發生錯誤時略過此題；必填則提示並中止
                        if (qd.Required) {
                            showRequiredDialog(qd.Title);
                            return;
                        }
                    } catch (Error e) {
                        e.printStackTrace();
                        // 發生錯誤時略過此題；必填則提示並中止
                        if (qd.Required) {
                            showRequiredDialog(qd.Title);
                            return;
                        }
                    }
                }
            } while (false);

            // If no question was answered, nothing is posted and no message is shown.
            if (!TextUtils.isEmpty(questionnaireDetailID) && !TextUtils.isEmpty(result)) {
                // 去掉最後面的逗號(,)
                int subStringCount1 = questionnaireDetailID.lastIndexOf(",");
                questionnaireDetailID.substring(0, subStringCount1);

                int subStringCount2 = result.lastIndexOf(",");
                result.substring(0, subStringCount2);

                // Drops the trailing comma from each string, e.g. "3,7," becomes "3,7".
                questionnaireDetailID = questionnaireDetailID.substring(0, questionnaireDetailID.lastIndexOf(","));
                result = result.substring(0, result.lastIndexOf(","));

                Map<String, Object> params = new HashMap<String, Object>();
                params.put("questionnaireDetailID", questionnaireDetailID);
                params.put("result", result);

                submitForm(params);
            }
        }
    };

    public View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Expects the extras listQuestionnaireDetail (a serializable list), itemId and formType.
     * getExtras returns null when the intent has no extras.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_form_sign_up);

        initViews(); // initViews() after setContentView()

        Bundle bundle = getIntent().getExtras();
        questionnaireDetails = (List<QuestionnaireDetail>) bundle.getSerializable("listQuestionnaireDetail");
        itemId = bundle.getString("itemId");
        formType = bundle.getInt("formType");

        //首次判斷是從活動報名表還是問卷調查表而來
        if (formType == 0) {
            title = "活動報名表單";
        } else {
            title = "問卷調查內容";
        }

        setToolbarTitle(title);
        ((NtlApplication) getApplication()).resetQueue(title);

        container = (LinearLayout) findViewById(R.id.container);

        // Indeterminate loading dialog shown while the layout settles; the delayed task dismisses
        // it.
        progressDialog = ProgressDialog.show(this, "讀取中", "請等待", true);

        handler = new Handler();
        // The build waits one second so the container has been measured. buildForm runs only if
        // the width is then positive; otherwise the form stays empty and only the dialog is
        // dismissed.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (container.getWidth() > 0) {
                    buildForm();
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }, 1000);
    }

    @Override
    public void onDestroy() {
        // Removes the pending build so it cannot run against a destroyed activity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

}
