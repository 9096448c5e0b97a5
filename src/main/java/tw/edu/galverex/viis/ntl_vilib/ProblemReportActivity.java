/*
 * Lets the user report a problem with a book by choosing a main category and an optional
 * sub-category, adding text and submitting. The intent supplies bookId, holdId and a PairedList of
 * main categories whose title serves as the problem code. Choosing a main category resets the
 * sub-category, hides its spinner and calls loadProblemData. That method fetches sub-categories
 * with ReportUrlTask and fills and shows the sub spinner when one list matches the problem code.
 * Submit requires a main category and sends everything with ReportProblemTask; a "success" result
 * closes the screen.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.task.ReportProblemTask;
import app.task.ReportUrlTask;
import app.task.TaskCallback;

import app.download.PairedList;

import java.util.ArrayList;
import java.util.List;

public class ProblemReportActivity extends BaseDrawerActivity {

    public final String tag = "ProblemReportActivity";
    public String bookId;
    public EditText contentInput;
    public String holdId;
    /**
     * Selected main key: null before any selection and "0" for the placeholder row, and submit
     * refuses both.
     */
    public String mainCategory;
    public Spinner mainCategorySpinner;
    /**
     * Title of the main PairedList; it is sent as the report's code and used to pick the matching
     * sub-category list.
     */
    public String problemCode;
    public PairedList problemData;
    public Spinner subCategorySpinner;
    public PairedList subProblemData;
    /**
     * Selected sub key: "0" for its placeholder and null when no sub list applies; it is sent as
     * is.
     */
    public String subCategory;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NtlApplication app = (NtlApplication) getApplication();
        app.resetQueue("問題檔案回報");
        setContentView(R.layout.problem_report);
        initViews();
        setToolbarTitle("問題檔案回報");

        bookId = getIntent().getStringExtra("bookId");
        holdId = getIntent().getStringExtra("holdId");
        // The "problem" extra is required, because its title is read immediately below.
        problemData = (PairedList) getIntent().getSerializableExtra("problem");
        problemCode = problemData.getTitle();
        contentInput = (EditText) findViewById(R.id.problem_form_content);
        ((TextView) findViewById(R.id.problem_form_submit)).setOnClickListener(view -> {
            String content = contentInput.getText().toString().trim();
            // Rejects both an untouched form (null) and the placeholder row ("0"); the
            // sub-category and text are not checked, so they may be null or empty.
            if (TextUtils.isEmpty(mainCategory) || mainCategory.equals("0")) {
                Toast.makeText(this, "您未選擇任何項目", Toast.LENGTH_SHORT).show();
                return;
            }
            ReportProblemTask task = new ReportProblemTask(this, bookId, problemCode,
                    content, holdId, mainCategory, subCategory);
            task.addListener(new TaskCallback() {
                public void onComplete() {
                    // Any message is shown as a toast, but the form closes only when the
                    // result is "success".
                    if (task.getMessage() != null) {
                        Toast.makeText(ProblemReportActivity.this, task.getMessage(), Toast.LENGTH_SHORT)
                                .show();
                    }
                    if ("success".equals(task.getResult())) {
                        finish();
                    }
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        });
        setupMainCategorySpinner();
    }

    /**
     * Fetches the sub-categories for the given main id. An empty result or a missing match leaves
     * the sub spinner hidden, as the main selection left it.
     */
    public final void loadProblemData(String id) {
        final ReportUrlTask task = new ReportUrlTask(this);

        task.appendPid(id);
        task.addListener(new TaskCallback() {
            public void onComplete() {
                if (task.getResults() != null && task.getResults().size() > 0) {
                    PairedList matching = task.findMatching(problemCode);
                    if (matching != null) {
                        subProblemData = matching;
                        setupSubCategorySpinner();
                    }
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Row 0 is a "請選擇" placeholder, so row i maps to key i-1: with keys [k1, k2], row 2 selects k2
     * and row 0 sets "0". Labels come from getValues and keys from getKeys, so the two lists must
     * line up index for index.
     */
    public final void setupSubCategorySpinner() {
        subCategorySpinner = (Spinner) findViewById(R.id.sub_category_spinner);
        final List categories = subProblemData.getKeys();
        // With no sub keys the spinner is hidden, and subCategory stays null as the main
        // selection reset it.
        if (categories == null || categories.size() == 0) {
            subCategorySpinner.setVisibility(View.GONE);
            return;
        }
        List<String> spinnerItems = new ArrayList<>();
        spinnerItems.add("請選擇");
        spinnerItems.addAll(subProblemData.getValues());
        String[] labels = spinnerItems.toArray(new String[spinnerItems.size()]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_problem_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subCategorySpinner.setAdapter(adapter);
        subCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selecteditem = adapterView.getItemAtPosition(i).toString();
                if (i > 0) {
                    subCategory = (String) categories.get(i - 1);
                } else {
                    subCategory = "0";
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Shown only once the adapter and listener are in place.
        subCategorySpinner.setVisibility(View.VISIBLE);
    }


    /**
     * Uses the same placeholder mapping as the sub spinner; with no keys the spinner gets no
     * adapter, mainCategory stays null, and submit refuses.
     */
    public final void setupMainCategorySpinner() {
        mainCategorySpinner = (Spinner) findViewById(R.id.main_category_spinner);
        final List categories = problemData.getKeys();
        if (categories == null || categories.size() == 0) return;

        List<String> spinnerItems = new ArrayList<>();
        spinnerItems.add("請選擇");
        spinnerItems.addAll(problemData.getValues());
        String[] labels = spinnerItems.toArray(new String[spinnerItems.size()]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_problem_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mainCategorySpinner.setAdapter(adapter);
        mainCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selecteditem = adapterView.getItemAtPosition(i).toString();
                if (i > 0) {
                    mainCategory = (String) categories.get(i - 1);
                    // Clearing the sub key and hiding its spinner first keeps a sub key from the
                    // previous main category from being sent with the new one; the spinner
                    // reappears only if loadProblemData finds a match.
                    subCategory = null;
                    if (subCategorySpinner != null) {
                        subCategorySpinner.setVisibility(View.GONE);
                    }
                    loadProblemData(mainCategory);
                } else {
                    // Placeholder row: submit refuses "0", so no stale sub key can be sent from
                    // this state.
                    mainCategory = "0";
                    if (subCategorySpinner != null) {
                        subCategorySpinner.setVisibility(View.GONE);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

}
