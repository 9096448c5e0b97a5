/*
 * Shows the package items of one delivery status and lets the user cancel a whole case. onCreate
 * fills the list in one of two ways. It either reads a serialized "mapObject" list from the launch
 * extras, or, when the "shouldRegiesterMailDelegate" flag is set, shows a progress bar and
 * registers with LibraryNavigator, which later hands the list to setPackages. The items field is
 * the shared state: showItems binds the ListView to it, and findItemsByCaseId and removeCaseItems
 * filter it by each row's "caseId". Cancelling goes from showCancelDialog to sendCancelRequest's
 * CancelDeliveryTask; its CancelDialogTask shows the task result, and CancelClickListener then
 * removes every row of that case.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.task.CancelDeliveryTask;
import app.task.TaskCallback;

import util.AppUtil;

import app.library.PostPackageAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PostPackageListItemPage extends BaseDrawerActivity implements Personal.PackageListReceiver {
    public String title;
    public ProgressBar progressBar;
    /**
     * Rows currently shown, each a map read by key ("Title", "caseId"); readMapList, setPackages
     * and removeCaseItems replace the whole list rather than editing it.
     */
    public List<Map<String, Object>> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getIntent().getExtras();
        // getExtras() is used without a null check, so this page expects extras containing
        // "title", as PostPackageTypePage supplies.
        title = (String) bundle.get("title");

        NtlApplication app = (NtlApplication) getApplication();
        app.resetQueue(title);
        setContentView(R.layout.news_category);
        initViews();
        setToolbarTitle(title);

        items.clear();
        // Two launch modes: a ready list under "mapObject", checked first, or a flag asking to
        // wait for the mail delegate; with neither key the list stays empty and no adapter is set.
        if (bundle.containsKey("mapObject")) {
            items = readMapList(bundle);
            showItems(items);
        } else if (bundle.containsKey("shouldRegiesterMailDelegate") && bundle.getBoolean("shouldRegiesterMailDelegate")) {
            ProgressBar progessBar = (ProgressBar) findViewById(R.id.progess_bar);
            progessBar.setVisibility(View.VISIBLE);
            // Kept in the field so setPackages can hide it once the delegate delivers data.
            this.progressBar = progessBar;
            String mailType = bundle.getString("mailType");
            // Registers this page as the receiver for the given mailType; the list comes back
            // through setPackages.
            LibraryNavigator.addMailDelegate(this, mailType);
        }
    }

    @Override
    public void onPause() {
        // Paired with the registration in onCreate, so the delegate is dropped whenever the page
        // leaves the foreground.
        LibraryNavigator.removeMailDelegate(this);
        super.onPause();
    }

    /**
     * Copies the serialized list element by element, casting each to a map; an empty list gives an
     * empty result.
     */
    public List<Map<String, Object>> readMapList(Bundle bundle) {
        ArrayList mapObject = (ArrayList) bundle.getSerializable("mapObject");
        ArrayList<Map<String, Object>> listItem = new ArrayList<>();
        if (mapObject.size() != 0) {
            for (int i = 0; i < mapObject.size(); i++) {
                listItem.add((Map<String, Object>) mapObject.get(i));
            }
        }
        return listItem;
    }

    @Override
    public void setPackages(List<Map<String, Object>> mails) {
        items = mails;
        showItems(items);
        ProgressBar bar = progressBar;
        if (bar != null) {
            bar.setVisibility(View.GONE);
        }
    }

    public void showItems(List<Map<String, Object>> mails) {
        ListView listview = (ListView) findViewById(R.id.News_ListView);
        // A new adapter is built on every call, so each refresh redraws the whole list from the
        // given rows.
        ListAdapter adapter = new PostPackageAdapter(this, mails);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener((AdapterView.OnItemClickListener) (adapterView, view, i, l) -> {
            // Do nothing
        });
    }

    /**
     * Builds the confirmation text from each item's "Title". With several items the titles are
     * joined with "、", so titles A and B give "A、B" once the trailing separator is cut. Confirming
     * cancels the caseId of the first item, so all items passed in are expected to share one case,
     * as findItemsByCaseId returns.
     */
    public final void showCancelDialog(final List<Map<String, Object>> selectedItems) {
        String message;
        int size = selectedItems.size();
        if (size == 1) {
            message = "您確定要取消借閱「" + selectedItems.get(0).get("Title").toString() + "」嗎？";
        } else {
            String bookTitles = "";
            for (int i = 0; i < size; i++) {
                Map<String, Object> item = selectedItems.get(i);
                bookTitles = AppUtil.newBuilder(bookTitles).append(item.get("Title").toString()).append("、").toString();
            }
            // The substring drops the last "、" appended by the loop.
            message = "此郵包包含" + size + "本書，下列書籍將一併取消：" + bookTitles.substring(0, bookTitles.length() - 1) + "，您確定嗎？";
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.common_tips)
                .setMessage(message)
                .setPositiveButton("取消借閱", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        cancelCase(PostPackageListItemPage.this, selectedItems.get(0).get("caseId").toString());
                    }
                })
                .setNegativeButton("我要借閱", null)
                .show();
    }

    /**
     * Static forwarders called from the dialog listeners: cancelCase starts the server request,
     * and removeCase drops the rows locally.
     */
    public static void cancelCase(PostPackageListItemPage page, String caseId) {
        page.sendCancelRequest(caseId);
    }

    public static void removeCase(PostPackageListItemPage page, String caseId) {
        page.removeCaseItems(caseId);
    }

    /**
     * Linear scan comparing each item's "caseId" through toString(), so every item is expected to
     * carry a non-null "caseId".
     */
    public final List<Map<String, Object>> findItemsByCaseId(String caseId) {
        List<Map<String, Object>> matches = new ArrayList<>();
        int size = items.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> item = items.get(i);
            if (caseId.equals(item.get("caseId").toString())) {
                matches.add(item);
            }
        }
        return matches;
    }

    public final void sendCancelRequest(String caseId) {
        // The listener is attached before execution so completion reaches CancelDialogTask; the
        // thread-pool executor keeps the request from queuing behind other AsyncTasks on the
        // serial default.
        CancelDeliveryTask task = new CancelDeliveryTask(this, caseId);
        task.addListener(new CancelDialogTask(this, task, caseId));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Keeps only items whose caseId differs, so every row of the cancelled case disappears at
     * once; the old list is cleared before the field is replaced.
     */
    public final void removeCaseItems(String caseId) {
        int size = items.size();
        ArrayList<Map<String, Object>> remaining = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            Map<String, Object> item = items.get(i);
            if (!caseId.equals(item.get("caseId").toString())) {
                remaining.add(item);
            }
        }
        items.clear();
        items = remaining;
        showItems(remaining);
    }

    /**
     * Maps a row position to its case and asks to cancel all rows sharing that caseId.
     */
    public void onCaseClicked(int position) {
        showCancelDialog(findItemsByCaseId(items.get(position).get("caseId").toString()));
    }

    /**
     * Completion callback for one cancel request; it holds the page, task and case id so the
     * result dialog and the later removal refer to the same case.
     */
    public static class CancelDialogTask implements TaskCallback {
        public final PostPackageListItemPage page;
        public final CancelDeliveryTask task;
        public final String caseId;

        public CancelDialogTask(PostPackageListItemPage page, CancelDeliveryTask task, String caseId) {
            this.page = page;
            this.task = task;
            this.caseId = caseId;
        }

        @Override
        public void onComplete() {
            // Shows task.getResult() as the message; rows are removed only after the user taps the
            // acknowledge button, whatever text the result holds.
            new AlertDialog.Builder(this.page).setTitle(R.string.common_tips).setMessage(this.task.getResult()).setPositiveButton(R.string.common_i_know, new CancelClickListener(this)).show();
        }
    }

    /**
     * Acknowledge-button handler that ends the cancel flow by removing the case's rows from the
     * page.
     */
    public static class CancelClickListener implements DialogInterface.OnClickListener {
        public final CancelDialogTask dialogTask;

        public CancelClickListener(CancelDialogTask cancelDialogTask) {
            this.dialogTask = cancelDialogTask;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            PostPackageListItemPage.removeCase(this.dialogTask.page, this.dialogTask.caseId);
        }
    }
}
