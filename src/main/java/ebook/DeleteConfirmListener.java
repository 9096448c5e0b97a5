/*
 * Handles the re-download button of the update dialog. It deletes the item's local files right
 * away, then after one second hands the captured book data to DeleteRunnable. That runnable queues
 * the new download and records the new update date.
 */
package ebook;

import android.content.DialogInterface;
import android.os.Handler;

import java.util.List;

public class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final String mediaType;
    public final LendListActivity listActivity;
    public final String bookId;
    public final String holdId;
    public final String title;
    public final List items;
    public final String updateDate;

    public DeleteConfirmListener(LendListActivity activity, String bookId, String holdId, String mediaType, String title, List items, String updateDate) {
        this.listActivity = activity;
        this.bookId = bookId;
        this.holdId = holdId;
        this.mediaType = mediaType;
        this.title = title;
        this.items = items;
        this.updateDate = updateDate;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LendListActivity.invokeDeleteItem(this.listActivity, this.bookId, this.holdId, this.mediaType);
        // new Handler() binds to the calling thread's looper, so the runnable runs on that thread
        // about 1000 ms after the delete call returns.
        new Handler().postDelayed(new DeleteRunnable(this), 1000L);
    }
}
