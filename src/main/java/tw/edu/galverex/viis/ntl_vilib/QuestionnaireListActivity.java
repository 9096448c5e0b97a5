/*
 * Lists questionnaires and opens one when it is tapped. onCreate sets up the drawer and title,
 * then setupViews binds an adapter that starts with no items and starts QuestionnaireListTask. On
 * completion, the result is stored in questionnaires and pushed into the adapter. A tap looks up
 * the questionnaire at that position and starts QuestionnaireContentActivity with its ID as the
 * "id" extra.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.task.QuestionnaireListTask;
import app.task.TaskCallback;

import data.questionnaire.Questionnaire;

import java.util.List;

import app.library.QuestionnaireListAdapter;

/**
 * 問卷調查列表畫面
 * <p>
 * <p>
 * 顯示問卷調查列表。點擊後顯示問卷調查內容。
 */
public class QuestionnaireListActivity extends BaseDrawerActivity {

    public Bundle extras;
    public String title;

    public boolean isLoading; // 抓取資料是否結束
    public ProgressDialog progressDialog;

    // 宣告主控件
    public ListView listView;
    public LinearLayout contentLayout;
    public TextView emptyText;
    public EditText searchInput;
    public ImageView clearIcon, searchIcon;

    // 宣告回傳資料
    public List<Questionnaire> questionnaires;

    // 宣告
    public boolean isReloading = false;
    public int selectedIndex = 0;
    public QuestionnaireListAdapter adapter;
    public int pageCount = 0;
    public Context context;

    /**
     * 讀取問卷調查列表
     */
    public final void loadQuestionnaires() {
        // The task runs on the thread pool, and the list is updated from its onComplete callback.
        final QuestionnaireListTask task = new QuestionnaireListTask(this);
        task.addListener(new TaskCallback() {
            @Override
            public void onComplete() {
                questionnaires = task.getQuestionnaires();
                updateAdapter(questionnaires);
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public final void hideKeyboard(View v) {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    /**
     * initListView must run before loading, because updateAdapter skips the update while adapter
     * is still null.
     */
    public final void setupViews() {
        initListView();
        loadQuestionnaires();
    }

    /**
     * 初始化listView
     */
    public void initListView() {
        //绑定控件id
        listView = (ListView) this.findViewById(R.id.pageListView);
        //新建一个适配器
        adapter = new QuestionnaireListAdapter(this, null);
        //设置适配器
        listView.setAdapter(adapter);
        //設定listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Obtain data here
                isLoading = false;
                // questionnaires is read by position, so it must be the same list, in the same
                // order, that was handed to the adapter. Before loading completes, the adapter has
                // no rows to tap.
                Questionnaire item = questionnaires.get(position);
                if (item != null) { //確認拿到了之後顯示正確的反應
                    Bundle bundle = new Bundle();
                    //問卷內容頁參數設定
                    bundle.putString("id", String.valueOf(item.ID));

                    Intent mIntent = new Intent();
                    mIntent.putExtras(bundle);
                    mIntent.setClass(QuestionnaireListActivity.this, QuestionnaireContentActivity.class);
                    startActivity(mIntent);
                }

            }
        });
    }


    //顯示等待的圖示
    public final void showProgress(final boolean show) {
        if (show) {
            // show(true) opens an indeterminate progress dialog. show(false) dismisses it only if
            // it is showing, and it expects an earlier show(true) to have set progressDialog.
            progressDialog = ProgressDialog.show(
                    QuestionnaireListActivity.this, "讀取書籍中", "請等待", true);
        } else {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    /**
     * 問卷調查列表顯示
     */
    public final void updateAdapter(List<Questionnaire> list) {
        // Hands the new list to the adapter and asks the ListView to redraw. A null list is passed
        // on unchanged.
        if (adapter != null) {
            adapter.setItems(list);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_event_list);
        initViews();

        extras = getIntent().getExtras();

        title = "問卷調查";
        setToolbarTitle(title);

        NtlApplication app = (NtlApplication) getApplication();
        app.resetQueue(title);
        setupViews();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
