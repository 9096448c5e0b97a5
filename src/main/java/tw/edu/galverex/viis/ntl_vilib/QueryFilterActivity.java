/*
 * Lets the user edit the shared filter conditions in FilterStore for one function and then save
 * them. onCreate reads the functionName extra. Every onResume starts a ContentLoadTask for that
 * function, and when the task completes, initFilterList binds the list and the query button to
 * FilterStore.filters. Tapping a row opens a dialog that edits that condition in place. The query
 * button marks the store dirty, saves it, returns RESULT_OK and closes the screen.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.task.ContentLoadTask;
import app.task.TaskCallback;

import java.util.ArrayList;
import java.util.List;

import app.library.FilterCondition;
import app.library.FilterOption;
import app.library.FilterSummaryAdapter;
import app.library.FilterStore;

/**
 * 查詢篩選畫面
 * <p>
 * <p>
 * 提供使用者設定查詢資料的條件。
 */
public class QueryFilterActivity extends BaseDrawerActivity {

    public ListView filterList;

    public Button queryButton;

    public String functionName;

    public Bundle extras;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_filter);

        initViews();

        setToolbarTitle("篩選項目");

        extras = getIntent().getExtras();
        // getExtras() is used without a null check, so the starting intent must carry extras.
        // functionName is the key that both the load task and saveFilters use.
        functionName = extras.getString("functionName");
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, so coming back from another screen reloads the content and
        // rebuilds the list once the task finishes.
        ContentLoadTask task = new ContentLoadTask(this, functionName);
        task.addListener(new TaskCallback() {
            @Override
            public void onComplete() {
                initFilterList();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public final void initFilterList() {
        queryButton = (Button)findViewById(R.id.btn_query);
        filterList = (ListView)findViewById(R.id.list_filter);

        final List<FilterCondition> conditions = FilterStore.filters;
        // With no conditions the method returns before any adapter or listener is set, so the list
        // stays empty and the query button does nothing.
        if (conditions == null || conditions.size() == 0)
            return;

        final FilterSummaryAdapter adapter = new FilterSummaryAdapter(this);
        filterList.setAdapter(adapter);

        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // 每次點擊時重新取得目前的篩選條件
                final List<FilterCondition> filters = FilterStore.filters;
                AlertDialog.Builder alert = new AlertDialog.Builder(QueryFilterActivity.this);
                alert.setTitle(filters.get(position).text);

                final FilterCondition condition = filters.get(position);

                // These arrays are indexed like condition.options. For a condition with 3 options,
                // each array has length 3 and entry i starts as options.get(i).checked.
                String[] infoArray = new String[condition.options.size()];
                final boolean[] selectedArray = new boolean[condition.options.size()];
                final boolean[] selectedBackup = new boolean[condition.options.size()];

                final ArrayList<FilterOption> options = condition.options;
                final int size = options.size();
                for (int i = 0; i < size; i++) {
                    FilterOption option = options.get(i);
                    infoArray[i] = option.text;
                    selectedArray[i] = selectedBackup[i] = option.checked;
                }

                // This is kept so that Cancel, or dismissing the dialog, can restore a
                // single-choice selection, because the choice listener writes into the condition
                // at once.
                final int backupSelected = condition.selectedIndex;

                if (condition.multiple) {
                    // Multi-choice taps only update selectedArray, and option.checked is untouched
                    // until OK copies the array back. So Cancel or dismiss keeps the old checks
                    // without undo code.
                    alert.setMultiChoiceItems(infoArray, selectedBackup, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            selectedArray[which] = isChecked;
                        }
                    });
                }
                else {
                    alert.setSingleChoiceItems(infoArray, backupSelected,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A single choice is written to the shared condition
                                    // immediately. For example, picking the third item sets
                                    // selectedIndex to 2, and only the negative and cancel
                                    // handlers put it back.
                                    filters.get(position).selectedIndex = which;
                                }
                            });
                }
                alert.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (condition.multiple) {
                            for (int i = 0; i < size; i++) {
                                filters.get(position).options.get(i).checked = selectedArray[i];
                            }
                        }
                        // Refreshes the summary rows so they show the confirmed selection.
                        adapter.notifyDataSetChanged();
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!condition.multiple)
                            condition.selectedIndex = backupSelected;
                        adapter.notifyDataSetChanged();
                    }
                });
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!condition.multiple)
                            condition.selectedIndex = backupSelected;
                        adapter.notifyDataSetChanged();
                    }
                });
                alert.show();
            }

        });

        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the dirty flag, saves the conditions under functionName, then reports
                // RESULT_OK with no data and closes, returning to the caller.
                FilterStore.dirty = true;
                FilterStore.saveFilters(QueryFilterActivity.this, functionName);
                setResult(RESULT_OK, null);
                finish();
            }
        });
    }
}
