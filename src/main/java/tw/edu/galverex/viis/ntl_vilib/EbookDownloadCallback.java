/*
 * Runs after LoanBookTask completes for an ebook choice. It starts a bookshelf sync and inserts or
 * updates the local EbookDao record as downloading and readable. Where the loan task returned a
 * book, it copies that book's size, description and starred flag into the record. It then starts
 * an EbookDownloadTask whose EbookDownloadDoneCallback either queues the files and removes the
 * history row, or sets the record back to not downloaded.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.os.AsyncTask;
import android.widget.Toast;

import annotation.db.EbookDao;

import app.download.BookRecord;
import app.download.Session;

import app.task.BookshelfSyncTask;
import app.task.EbookDownloadTask;
import app.task.LoanBookTask;
import app.task.TaskCallback;

public class EbookDownloadCallback implements TaskCallback {
    public final String type;
    public final FormatClickListener listener;
    public final LoanBookTask loanTask;

    public EbookDownloadCallback(FormatClickListener owner, LoanBookTask bookTask, String typename)
    {
        listener=owner;
        loanTask=bookTask;
        type=typename;
    }

    @Override
    public void onComplete()
    {
        // The sync runs on the thread pool and is not awaited; the steps below proceed at once.
        BookshelfSyncTask syncTask = new BookshelfSyncTask(listener.activity);
        syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        EbookDao dao = new EbookDao();
        // A null result means no local record for this user and book, so a new one is created and
        // later inserted.
        BookRecord record = dao.findBook(listener.activity.currentUser.getUserId(), listener.bookId);
        boolean isExist = false;
        if (record != null) {
            isExist = true;
        } else {
            record = new BookRecord(listener.bookId);
        }
        record.setCoverUrl(listener.title);
        record.setDownloadStatus(BookRecord.DownloadStatus.DOWNLOADING);
        BookRecord.ReadState readState = BookRecord.ReadState.READABLE;
        record.setReadState(readState);
        // Without a book from the loan task, the record keeps only the fields set above.
        BookRecord book = loanTask.getBook();
        if (book != null) {
            record.setFileSize(book.getFileSize());
            record.setDescription(book.getDescription());
            record.setStarred(book.getStarred());
        }

        // An existing record is updated and also gets its status field set to the readable value.
        if (isExist == false) {
            dao.insertBook(listener.activity.currentUser.getUserId(), record);
        } else {
            dao.updateBook(listener.activity.currentUser.getUserId(), record);
            dao.updateField(Session.getInstance().getUserId(), record.getBookId(), "status", String.valueOf(readState.value));
        }


        Toast.makeText(listener.activity, "檔案下載中 請稍候", Toast.LENGTH_LONG).show();
        // This task is given an empty file type, unlike the other formats, which pass the dialog
        // item's file type.
        EbookDownloadTask downloadTask = new EbookDownloadTask(listener.activity, listener.bookId, "", LibraryNavigator.formatApiName(type));
        downloadTask.addListener(new EbookDownloadDoneCallback(this, downloadTask));
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        ((NtlApplication) listener.activity.getApplication()).logActionWithValue("電子書", "下載", listener.bookId, 0L);
    }
}
