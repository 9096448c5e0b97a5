/*
 * Second half of a re-download. It queues the item's files through ResourceDownloader, then stores
 * the server's update date under the same book id, media type and hold id that the update checks
 * read.
 */
package ebook;

import app.library.ResourceDownloader;

import tw.edu.galverex.viis.ntl_vilib.NtlApplication;

public class DeleteRunnable implements Runnable {
    public final DeleteConfirmListener confirmListener;

    public DeleteRunnable(DeleteConfirmListener delegate) {
        this.confirmListener = delegate;
    }

    @Override
    public void run() {
        new ResourceDownloader(this.confirmListener.listActivity, this.confirmListener.title, this.confirmListener.bookId, this.confirmListener.items, this.confirmListener.mediaType, this.confirmListener.updateDate, this.confirmListener.holdId).enqueueFiles();
        NtlApplication app = (NtlApplication) this.confirmListener.listActivity.getApplication();
        // Once this date is saved, the next update check compares against it, and an equal server
        // date no longer prompts.
        app.saveUpdateDate(this.confirmListener.bookId, this.confirmListener.mediaType, this.confirmListener.holdId, this.confirmListener.updateDate);
    }
}
