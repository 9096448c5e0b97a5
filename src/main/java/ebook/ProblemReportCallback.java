/*
 * Runs when ReportUrlTask finishes. It picks the result entry that matches this item's media
 * display name and opens ProblemReportActivity with the book id, hold id and that entry. When no
 * entry matches, it shows a toast.
 */
package ebook;

import android.content.Intent;
import android.widget.Toast;

import app.download.PairedList;
import app.task.ReportUrlTask;
import app.task.TaskCallback;

import tw.edu.galverex.viis.ntl_vilib.NtlApplication;
import tw.edu.galverex.viis.ntl_vilib.ProblemReportActivity;

public class ProblemReportCallback implements TaskCallback {
    public final MenuClickListener menuListener;
    public final ReportUrlTask task;
    public final String bookId;
    public final String holdId;

    public ProblemReportCallback(MenuClickListener menuListener, ReportUrlTask task, String bookId, String holdId) {
        this.menuListener = menuListener;
        this.task = task;
        this.bookId = bookId;
        this.holdId = holdId;
    }

    @Override
    public void onComplete() {
        // With no results at all, nothing is shown, not even the unsupported-type toast.
        if (task.getResults() == null || task.getResults().size() <= 0) {
            return;
        }
        // Matching uses the display name from toDisplayName, not the raw "MEDIA_TYPE" value from
        // the row.
        PairedList mediaTypes = task.findMatching(NtlApplication.toDisplayName(menuListener.mediaType));
        if (mediaTypes != null) {
            Intent intent = new Intent(menuListener.listActivity, ProblemReportActivity.class);
            intent.putExtra("bookId", bookId);
            intent.putExtra("holdId", holdId);
            intent.putExtra("problem", mediaTypes);
            menuListener.listActivity.startActivity(intent);
        } else {
            Toast.makeText(menuListener.listActivity, "非支援的資源類型", Toast.LENGTH_SHORT).show();
        }
    }
}
