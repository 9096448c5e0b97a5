/*
 * Builds a form for creating or editing an interest subscription. onCreate reads an optional
 * serialized ContentIndex from the "interest" extra, then fetches topic classifications in the
 * background. Only when that fetch completes does setUpForm load the option arrays, bind the
 * spinners and keyword field, and prefill them from the edited item. Topic choice lives in
 * topicSelected, which is index-aligned with topicNames and topicList and is changed through a
 * multi-choice dialog that can be rolled back. Submitting builds a CreateMyInterests.asp query and
 * runs ResultFetchTask, whose result appears in a dialog that closes the activity.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.download.Category;
import app.download.ContentIndex;
import app.download.Session;
import app.task.ClassificationListTask;
import app.task.ResultFetchTask;
import app.task.TaskCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddInterestingTopicActivity extends BaseDrawerActivity {
    /**
     * Starts empty and is replaced by the classification task's result; topicNames and
     * topicSelected are rebuilt from it so index i refers to the same topic in all three.
     */
    private List<Category> topicList = new ArrayList<Category>();
    private String[] alertIntervalDisplays;
    private String[] alertIntervalValues;
    private String[] availableDurationDisplays;
    private String[] availableDurationValues;
    private String[] topicNames;
    /**
     * Stays null until loadOptionData runs after the classification task completes; both button
     * handlers return early while it is null, so clicks before loading do nothing.
     */
    private boolean[] topicSelected;

    /**
     * Non-null only when the activity was started with an "interest" extra; it switches the title,
     * prefills the form and adds an id to the submitted request.
     */
    private ContentIndex editingInterest;

    private Spinner alertIntervalSpinner;
    private Spinner availableDateSpinner;
    private EditText keywordEditText;

    /**
     * Restores a selection snapshot by copying element by element; it returns without copying if
     * either array is null or the source is shorter than the target.
     */
    private void copyBooleanArray(boolean[] source, boolean[] target) {
        if (source == null || target == null || source.length < target.length) {
            return;
        }

        for (int i = 0; i < source.length; i++) {
            target[i] = source[i];
        }
    }

    private void setUpAlertIntervalSpinner() {
        alertIntervalSpinner = (Spinner) findViewById(R.id.alertIntervalSpinner);
        // The spinner shows the display strings, and onSubmitBtnClick maps the selected position
        // back into the parallel alertIntervalValues array, so both resource arrays must have the
        // same order and length.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(AddInterestingTopicActivity.this, android.R.layout.simple_list_item_1, alertIntervalDisplays);
        alertIntervalSpinner.setAdapter(adapter);
    }

    private void setUpAvailableDateSpinner() {
        availableDateSpinner = (Spinner) findViewById(R.id.availableDateSpinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(AddInterestingTopicActivity.this, android.R.layout.simple_list_item_1, availableDurationDisplays);
        availableDateSpinner.setAdapter(adapter);
    }

    private void loadOptionData() {
        alertIntervalDisplays = getResources().getStringArray(R.array.alert_interval_in_day_display);
        alertIntervalValues = getResources().getStringArray(R.array.alert_interval_in_day_value);
        availableDurationDisplays = getResources().getStringArray(R.array.available_duration_display);
        availableDurationValues = getResources().getStringArray(R.array.available_duration_value);

        // Names are taken in list order so topicNames[i] labels topicList.get(i) in the dialog and
        // the summary text.
        topicNames = new String[topicList.size()];
        for (int i = 0; i < topicList.size(); i ++) {
            topicNames[i] = topicList.get(i).getName();
        }

        // Each call creates a fresh all-false selection, discarding any earlier choice before the
        // edit prefill marks topics.
        topicSelected = new boolean[topicNames.length];
        Arrays.fill(topicSelected, false);
    }

    private void bindKeywordInput() {
        keywordEditText = (EditText) findViewById(R.id.keywordEditText);
    }

    /**
     * Runs the request on AsyncTask's default executor, unlike the thread-pool classification
     * fetch. When it completes, it shows task.getResult() in a dialog whose confirm button
     * finishes the activity, whether the server accepted or rejected the request.
     */
    private void sendRequestAndShowResult(String request) {
        final ResultFetchTask task = new ResultFetchTask(AddInterestingTopicActivity.this, request);
        task.addListener(new TaskCallback() {
            @Override
            public void onComplete() {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AddInterestingTopicActivity.this);
                dialogBuilder.setTitle(R.string.common_tips)
                        .setMessage(task.getResult())
                        .setPositiveButton(R.string.common_i_know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AddInterestingTopicActivity.this.finish();
                            }
                        })
                        .show();
            }
        });
        task.execute();
    }

    /**
     * Order matters: the spinners' adapters read the arrays that loadOptionData fills, and the
     * prefill below needs the spinners and keyword field already bound.
     */
    private void setUpForm() {
        loadOptionData();
        setUpAlertIntervalSpinner();
        setUpAvailableDateSpinner();
        bindKeywordInput();

        if (editingInterest != null) {
            // Matches the stored value against the value arrays, not the display arrays; if
            // nothing matches, the spinner keeps its default position 0.
            for (int i = 0; i < alertIntervalValues.length; ++i) {
                if (alertIntervalValues[i].equals(editingInterest.getSourceName())) {
                    alertIntervalSpinner.setSelection(i);
                    break;
                }
            }

            for (int i = 0; i < availableDurationValues.length; ++i) {
                if (availableDurationValues[i].equals(editingInterest.getSourceId())) {
                    availableDateSpinner.setSelection(i);
                    break;
                }
            }

            keywordEditText.setText(editingInterest.getAuthor());

            // The stored entries are tested against each topic id. The summary text is refreshed
            // only in this branch, so a new interest starts with empty topic text.
            if (editingInterest.getEntries() != null) {
                for (int i = 0; i < topicList.size(); ++i) {
                    if (editingInterest.getEntries().contains(topicList.get(i).getId())) {
                        topicSelected[i] = true;
                    }
                }

                updateTopicText();
            }
        }
    }

    private void showRequiredFieldsAlert() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.common_tips)
                .setMessage(R.string.add_interesting_field_required_msg)
                .setPositiveButton(R.string.common_i_know, null)
                .show();
    }

    /**
     * Lists the names of at most the first three selected topics, joined by ", ". If more are
     * selected, it appends a count suffix; for example, five selected topics A–E give "A, B, C"
     * followed by "等5項".
     */
    private void updateTopicText() {
        String selectedTopicText = "";
        int selectedCount = 0;
        for (int i = 0; i < topicSelected.length; ++i) {
            if (topicSelected[i]) {
                selectedCount += 1;
                if (selectedCount <= 3) {
                    selectedTopicText += topicNames[i] + ", ";
                }
            }
        }

        // The trailing separator is removed before the count suffix is added, so the suffix
        // follows the last name directly.
        if (selectedTopicText.endsWith(", ")) {
            selectedTopicText = selectedTopicText.substring(0, selectedTopicText.length() - ", ".length());
        }

        if (selectedCount > 3) {
            selectedTopicText += "等" + selectedCount + "項";
        }

        TextView topicTextView = (TextView) findViewById(R.id.topicTextView);
        topicTextView.setText(selectedTopicText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_interest_topic_activity_layout);

        String title;
        // The extra is absent when adding, so the cast is applied only when a value exists.
        Serializable interest = getIntent().getSerializableExtra("interest");
        editingInterest = (interest == null) ? null : (ContentIndex) interest;

        if (editingInterest == null) {
            title = "新增興趣主題";
        } else {
            title = "編輯興趣主題";
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.menu_bg_color)));
        ((NtlApplication)getApplication()).resetQueue(title);

        // The form is built only in onComplete, so the spinners and topicSelected do not exist
        // until the classifications arrive.
        final ClassificationListTask task = new ClassificationListTask(AddInterestingTopicActivity.this);
        task.addListener(new TaskCallback() {
            @Override
            public void onComplete() {
                topicList = task.getClassifications();
                setUpForm();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled cases still fall through to return false. Up finishes the activity, and the
        // home icon starts HomeActivity with CLEAR_TOP, closing activities above an existing
        // HomeActivity in the task.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.home_icon:
                Intent backToHome = new Intent(AddInterestingTopicActivity.this, HomeActivity.class);
                backToHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(backToHome);
                break;
        }

        return false;
    }

    /**
     * The dialog receives topicSelected itself as its checked state, and each tick writes into it
     * immediately. Confirm keeps the changes, while the negative button or cancelling restores the
     * snapshot; all three paths refresh the summary text.
     */
    public void onSelectTopicBtnClick(View view) {
        if (topicSelected == null) {
            return;
        }
        // The snapshot is needed because the ticks change topicSelected live, so it is the only
        // way to undo them.
        final boolean[] oldSelectedTopic = new boolean[topicSelected.length];
        for (int i = 0; i < oldSelectedTopic.length; ++i) {
            oldSelectedTopic[i] = topicSelected[i];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(AddInterestingTopicActivity.this);
        builder.setTitle("選擇主題");
        builder.setMultiChoiceItems(topicNames, topicSelected, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                topicSelected[which] = isChecked;
            }
        }).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        updateTopicText();
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        copyBooleanArray(oldSelectedTopic, topicSelected);
                        updateTopicText();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        copyBooleanArray(oldSelectedTopic, topicSelected);
                        updateTopicText();
                    }
                })
                .show();
    }

    /**
     * Returns early until the form has been set up by the classification callback.
     */
    public void onSubmitBtnClick(View view) {
        if (topicSelected == null) {
            return;
        }
        // The session's region value is sent as the token field.
        String token = Session.getInstance().getRegion();
        String intervalValue = alertIntervalValues[alertIntervalSpinner.getSelectedItemPosition()];
        String durationValue = availableDurationValues[availableDateSpinner.getSelectedItemPosition()];
        String keyword = keywordEditText.getText().toString();

        // Joins the ids of the selected topics with commas, for example ids 3 and 7 give "3,7",
        // and drops the trailing comma.
        String classValue = "";
        for (int i = 0; i < topicSelected.length; ++i) {
            if (topicSelected[i]) {
                classValue += topicList.get(i).getId() + ",";
            }
        }

        if (classValue.endsWith(",")) {
            classValue = classValue.substring(0, classValue.length() - ",".length());
        }

        // At least one topic or a non-empty keyword is required; otherwise nothing is sent.
        if (classValue.length() == 0 && keyword.length() == 0) {
            showRequiredFieldsAlert();
        } else {
            // Each optional field carries its own trailing "&" and becomes "" when empty, so there
            // are no doubled separators. For example, with no keyword, class "3,7", interval "1"
            // and duration "30", the query is
            // "token=T&class=3,7&alertIntervalInDay=1&availableDuration=30". Only the keyword is
            // URI-encoded.
            String tokenField = "token=" + token + "&";
            String keywordField = (keyword.length() == 0) ? keyword : ("keyword=" + Uri.encode(keyword) + "&");
            String classField = (classValue.length() == 0) ? classValue : ("class=" + classValue + "&");
            String intervalField = "alertIntervalInDay=" + intervalValue + "&";
            String durationField = "availableDuration=" + durationValue;

            String request = LibraryNavigator.getBaseUrl() + "/api/CreateMyInterests.asp?" +
                    tokenField + keywordField + classField + intervalField + durationField;
            // When editing, the item's title value is appended as id, so the same endpoint handles
            // both creating and editing.
            if (editingInterest != null) {
                request += "&id=" + editingInterest.getTitle();
            }

            sendRequestAndShowResult(request);
        }
    }
}
