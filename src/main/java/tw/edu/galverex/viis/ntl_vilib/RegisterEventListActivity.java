/*
 * Shows a list of activities loaded in the background and opens a detail screen for the row the
 * user taps. onCreate sets the layout and toolbar, then init reads the session singleton, wires
 * the list view to an adapter that starts empty, and starts ActivityListTask. When the task
 * completes, its result is stored in details and passed to the adapter. The click handler reads
 * details by row position, so the field and the adapter's rows must hold the same list in the same
 * order.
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

import app.task.ActivityListTask;
import app.task.TaskCallback;

import app.download.Session;

import app.library.ActivityAdapter;

import data.activity.ActivityDetail;

import java.util.List;

public class RegisterEventListActivity extends BaseDrawerActivity {

    /**
     * Latest list from the task; it is replaced on each load and indexed directly by the click
     * handler.
     */
    public List<ActivityDetail> details;

    public Context context;
    public Bundle extras;

    public ListView pageListView;
    public ActivityAdapter adapter;

    public boolean sessionLoggedIn;
    public Session userSession;
    public ProgressDialog progressDialog;

    public int counter = 0;
    public String title;
    public boolean itemClicked;
    public EditText searchEdit;
    public ImageView leftImage, rightImage;
    public LinearLayout contentLayout;
    public TextView titleText;


    public int offset = 0;


    /**
     * Fetches the activity list asynchronously, then keeps the result and refreshes the list
     * through updateAdapter when the task reports completion.
     */
    public final void loadDetails() {
        final ActivityListTask task = new ActivityListTask(this);
        task.addListener(new TaskCallback() {
            @Override
            public void onComplete() {
                details = task.getBooks();
                RegisterEventListActivity.this.updateAdapter(details);
            }

        });

        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting
        // behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public final void hideKeyboard(View v) {
        // Works from whichever view has focus rather than from v; with nothing focused, no
        // keyboard is hidden.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    public final void init() {
        this.userSession = Session.getInstance();
        // Counts as logged in only when a session exists and it carries a non-null user id.
        this.sessionLoggedIn = (userSession != null && userSession.getUserId() != null);
        // The list and its adapter are set up before loading starts, so updateAdapter finds a
        // non-null adapter when results arrive.
        setupListView();
        loadDetails();
    }

    public void setupListView() {
        this.pageListView = (ListView) findViewById(R.id.pageListView);

        // Starts with no data; setActivities fills it once the task finishes.
        this.adapter = new ActivityAdapter(this, null);
        this.pageListView.setAdapter(adapter);
        this.pageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                itemClicked = false;
                final ActivityDetail detail = details.get(position);

                if (detail != null) {
                    Bundle bundle = new Bundle();
                    // Concatenating with the empty string turns activity_id into a String whatever
                    // its field type, matching the putString extra the content screen receives.
                    bundle.putString("activityId", "" + detail.activity_id);

                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(RegisterEventListActivity.this, RegisterEventContentActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    public final void showProgress(boolean show) {
        if (show) {
            // The final true makes the dialog indeterminate, a spinner with no progress value.
            progressDialog = ProgressDialog.show(this, "讀取書籍中", "請等待", true);
        } else {
            // Dismisses only a dialog that is still on screen.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

    }

    public final void updateAdapter(List<ActivityDetail> activities) {
        // Results that arrive before setupListView has run are dropped here.
        if (adapter != null) {
            adapter.setActivities(activities);
            // Tells the list view to redraw its rows from the new data.
            adapter.notifyDataSetChanged();
        }
    }

    public boolean initialized = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_event_list);

        initViews();

        context = this;
        extras = getIntent().getExtras();
        title = "活動報名";
        setToolbarTitle(title);
        ((NtlApplication) getApplication()).resetQueue(title);
        // Runs after setContentView and initViews so setupListView can find pageListView in the
        // inflated layout.
        this.init();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


}
