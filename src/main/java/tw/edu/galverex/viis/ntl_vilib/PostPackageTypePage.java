/*
 * Shows a three-row summary of the user's packages by status and opens PostPackageListItemPage for
 * the tapped status. Each resume runs loadSummary, which starts a MailStatusTask behind a progress
 * dialog when the network is up and a user is logged in. The task's callback stores the sent,
 * processing and other lists, then calls showSummary. A row click either passes the stored list as
 * "mapObject" or, if that list is null, asks the next page to wait for the mail delegate with a
 * mailType. The activity's own launch extras bundle is reused as the next intent's extras.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;

import app.task.MailStatusTask;
import app.task.TaskCallback;

import data.EntryItem;
import data.Item;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.download.Session;

import app.library.ItemListAdapter;

public class PostPackageTypePage extends BaseDrawerActivity {
    public String pageTitle;
    public List<Item> entries;
    public List<Map<String, Object>> deliveredItems;
    public List<Map<String, Object>> processingItems;
    public List<Map<String, Object>> cancelledItems;
    public Bundle extras;

    /**
     * All three status lists start null, which the row click handler treats as not yet loaded.
     */
    public PostPackageTypePage() {
        List<Map<String, Object>> list = null;
        this.pageTitle = "郵包處理進度";
        this.entries = new ArrayList<>();
        this.deliveredItems = list;
        this.processingItems = list;
        this.cancelledItems = list;
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.post_package_type_layout);
        initViews();
        setToolbarTitle(pageTitle);
        // This bundle is mutated on every row click and reused for each launch, so keys set by an
        // earlier click remain; the next page checks "mapObject" before the delegate flag.
        extras = getIntent().getExtras();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from the list page, for example after a
        // cancellation, refreshes the counts.
        loadSummary();
    }

    public final void loadSummary() {
        // With no network or no logged-in user nothing loads, and the list keeps whatever it
        // showed before.
        if (LibraryNavigator.isNetworkAvailable()) {
            Session session = currentUser;
            if (session != null && session.getUserId() != null) {
                // Indeterminate, non-cancellable dialog; the callback dismisses it only if it is
                // still showing.
                final ProgressDialog dialog = ProgressDialog.show(this, "取得郵包中", "請等待", true);
                final MailStatusTask task = new MailStatusTask(this);

                task.addListener(new TaskCallback() {
                    public void onComplete() {
                        // getOtherMails fills cancelledItems, which feeds the "已取消" row and the
                        // "failed" mailType.
                        deliveredItems = task.getSentMails();
                        processingItems = task.getProcessingMails();
                        cancelledItems = task.getOtherMails();
                        showSummary();
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }
    }

    /**
     * Rebuilds entries from scratch on each call, so repeated loads don't append duplicate rows;
     * the counts call size() on all three lists, which the load callback sets just before.
     */
    public final void showSummary() {
        entries.clear();
        entries.add(new EntryItem("已處理", deliveredItems.size()));
        entries.add(new EntryItem("處理中", processingItems.size()));
        entries.add(new EntryItem("已取消", cancelledItems.size()));

        ItemListAdapter adapter = new ItemListAdapter(this, entries);
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                EntryItem item = (EntryItem) entries.get(i);
                // Rows are matched by their label text, so these strings must equal the labels
                // added above.
                if (item.title.equals("已處理")) {
                    if (deliveredItems != null) {
                        extras.putSerializable("mapObject", (Serializable) deliveredItems);
                    } else {
                        extras.putBoolean("shouldRegiesterMailDelegate", true);
                        extras.putString("mailType", "sent");
                    }
                } else if (item.title.equals("處理中")) {
                    if (processingItems != null) {
                        extras.putSerializable("mapObject", (Serializable) processingItems);
                    } else {
                        extras.putBoolean("shouldRegiesterMailDelegate", true);
                        extras.putString("mailType", "processing");
                    }
                } else if (item.title.equals("已取消")) {
                    if (cancelledItems != null) {
                        extras.putSerializable("mapObject", (Serializable) cancelledItems);
                    } else {
                        extras.putBoolean("shouldRegiesterMailDelegate", true);
                        extras.putString("mailType", "failed");
                    }
                }
                // Gives titles such as "已處理郵包", which the list page shows in its toolbar and
                // passes to resetQueue.
                extras.putString("title", item.title + "郵包");
                Intent goToNextPage = new Intent();
                goToNextPage.putExtras(extras);
                goToNextPage.setClass(PostPackageTypePage.this, PostPackageListItemPage.class);
                PostPackageTypePage.this.startActivity(goToNextPage);
            }
        });
    }
}
