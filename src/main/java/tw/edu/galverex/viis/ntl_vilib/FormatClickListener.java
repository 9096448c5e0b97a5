/*
 * Acts on a tap in the dialog from showFormatDialog by reading activity.formatItems at index which
 * and dispatching on the entry's title. An empty title dismisses the dialog. resourcelisten
 * fetches the resource list unless one is stored, and ebook first borrows through LoanBookTask.
 * edot, mp3, DAISY and MP4 start an EbookDownloadTask after a duplicate check, and collection
 * toggles the book on the shelf. Each network step runs on the thread pool with a callback class
 * that holds this listener, so the callbacks reach the activity, bookId, title, loan and dueDate
 * through it.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import app.download.BookMeta;
import app.download.Loan;

import app.library.ResourceListenDao;

import app.task.EbookDownloadTask;
import app.task.LoanBookTask;
import app.task.ResourceListTask;

public class FormatClickListener implements DialogInterface.OnClickListener {
    public final BorrowHistoryActivity activity;
    public final String bookId;
    public final String title;
    public final Loan loan;
    public final String dueDate;

    public FormatClickListener(BorrowHistoryActivity host, String id, String name, Loan record, String due) {
        this.activity = host;
        this.bookId = id;
        this.title = name;
        this.loan = record;
        this.dueDate = due;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes formatItems directly because showFormatDialog keeps its labels in the same
        // order.
        BookMeta bookMeta = activity.formatItems.get(which);
        String type = bookMeta.getTitle();
        String isbn = bookMeta.getIsbn();
        String desc = bookMeta.getDescription();
        String fileType = bookMeta.getFileType();
        // Covers the 取消 entry, whose BookMeta has no title set.
        if (TextUtils.isEmpty(type)) {
            dialog.dismiss();
        } else if ("resourcelisten".equals(type)) {
            final ResourceListenDao dao = new ResourceListenDao();
            // A stored resource for this bookId stops the request; otherwise
            // ResourceListenCallback stores the first item and chains an update check.
            if (dao.hasResourceListen(bookId)) {
                Toast.makeText(activity, "視障資源已下載過", Toast.LENGTH_LONG).show();
            } else {
                ResourceListTask resourceTask = new ResourceListTask(activity);
                resourceTask.setResourceId(bookId);
                resourceTask.addListener(new ResourceListenCallback(this, resourceTask, dao));
                resourceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if ("ebook".equals(type)) {
            // The loan task gets the item's isbn and file type; EbookDownloadCallback then sets up
            // the local record and starts the download.
            LoanBookTask loanTask = new LoanBookTask(activity, bookId, isbn, fileType);
            loanTask.addListener(new EbookDownloadCallback(this, loanTask, type));
            loanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if ("edot".equals(type)) {
            boolean isNotDowning = NtlApplication.getInstance().isNotDownloading(bookId, "edot", fileType);
            // The already-downloaded toast shows only when the book is stored and isNotDownloading
            // returns false; every other combination starts a download.
            if (activity.BookServices.hasBook(bookId, fileType) && isNotDowning == false) {
                Toast.makeText(activity, "電子點字書已下載過", Toast.LENGTH_LONG).show();
            } else {
                // Recovers the collection name embedded in the item's description by
                // collectFormatItems.
                String formatName = activity.findMatchingFormatName(loan, desc);
                Toast.makeText(activity, "開始下載電子點字書", Toast.LENGTH_LONG).show();
                ((NtlApplication) activity.getApplication()).logActionWithValue("電子點字書", "下載", bookId, 0L);
                EbookDownloadTask downloadTask = new EbookDownloadTask(activity, bookId, fileType, LibraryNavigator.formatApiName(type));
                downloadTask.addListener(new EdotDownloadCallback(this, downloadTask, fileType, formatName));
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if ("mp3".equals(type)) {
            boolean isNotDowning = NtlApplication.getInstance().isNotDownloading(bookId, "mp3", fileType);
            // Same rule as edot, using AudioServices for the stored check.
            if (activity.AudioServices.isDownloaded(bookId, fileType) && isNotDowning == false) {
                Toast.makeText(activity, "有聲書(MP3)已下載過", Toast.LENGTH_SHORT).show();
            } else {
                String formatName = activity.findMatchingFormatName(loan, desc);
                ((NtlApplication) activity.getApplication()).logActionWithValue("有聲書", "下載", bookId, 0L);
                Toast.makeText(activity, "開始下載有聲書(MP3)", Toast.LENGTH_SHORT).show();
                EbookDownloadTask downloadTask = new EbookDownloadTask(activity, bookId, fileType, LibraryNavigator.formatApiName(type));
                downloadTask.addListener(new Mp3DownloadCallback(this, downloadTask, fileType, formatName));
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if ("DAISY".equals(type)) {
            boolean isNotDowning = NtlApplication.getInstance().isNotDownloading(bookId, "DAISY", fileType);
            // DAISY shares AudioServices with mp3 for the stored check.
            if (activity.AudioServices.isDownloaded(bookId, fileType) && isNotDowning == false) {
                Toast.makeText(activity, "有聲書(DAISY)已下載過", Toast.LENGTH_SHORT).show();
            } else {
                String formatName = activity.findMatchingFormatName(loan, desc);
                ((NtlApplication) activity.getApplication()).logActionWithValue("有聲書", "下載", bookId, 0L);
                Toast.makeText(activity, "開始下載有聲書(DAISY)", Toast.LENGTH_SHORT).show();
                EbookDownloadTask downloadTask = new EbookDownloadTask(activity, bookId, fileType, LibraryNavigator.formatApiName(type));
                downloadTask.addListener(new DaisyDownloadCallback(this, downloadTask, fileType, formatName));
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if ("MP4".equals(type)) {
            boolean isNotDowning = NtlApplication.getInstance().isNotDownloading(bookId, "MP4", fileType);
            // MP4 checks mp4Services, the store its callback writes to.
            if (activity.mp4Services.hasBook(bookId, fileType) && isNotDowning == false) {
                Toast.makeText(activity, "有聲書(MP4)已下載過", Toast.LENGTH_SHORT).show();
            } else {
                String formatName = activity.findMatchingFormatName(loan, desc);

                ((NtlApplication) activity.getApplication()).logActionWithValue("有聲書", "下載", bookId, 0L);
                Toast.makeText(activity, "開始下載有聲書(MP4)", Toast.LENGTH_SHORT).show();
                EbookDownloadTask downloadTask = new EbookDownloadTask(activity, bookId, fileType, LibraryNavigator.formatApiName(type));
                downloadTask.addListener(new Mp4DownloadCallback(this, downloadTask, fileType, formatName));
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if ("collection".equals(type)) {
            // The shelf action gets the due date and a Book built from the loan.
            LibraryNavigator.toggleBookOnShelf(activity, bookId, dueDate, activity.buildRecord(loan));
        }
    }
}
