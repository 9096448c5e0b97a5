/*
 * Handles DownloadManager completion broadcasts through one of two paths chosen by what is stored
 * for the download id. A two-part "key,mimeType" entry in the "downloadebook" preferences starts a
 * BookExtractTask that, when it yields a result path, shows a notification and rebroadcasts the id
 * and source path. Otherwise a JSON TransferItem comes from popBookId, the download's status is
 * queried, and a successful item is marked complete, after a DaisyImportTask finishes when its
 * file name is "DAISY". The context of each onReceive is kept in a field for the task callback's
 * broadcast.
 */
package module;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.download.TransferItem;
import app.library.ChapterStore;
import app.asset.store.AesUtils;
import app.task.BookExtractTask;
import app.task.DaisyImportTask;
import app.task.TaskCallback;

import com.google.gson.Gson;

import org.apache.commons.io.FilenameUtils;

import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;
import tw.edu.galverex.viis.ntl_vilib.NtlApplication;

public class DownloadEbookReceiver extends BroadcastReceiver {
	public Context context;

	/**
	 * Lets the anonymous callback below reach the context saved by the latest onReceive.
	 */
	public static Context getContext(DownloadEbookReceiver receiver) {
		return receiver.context;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		this.context = context;
		// Broadcasts with any other action are ignored.
		if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			// get the refid from the download manager
			final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

			// An absent entry reads as "", which splits into one element, so the stored-key path
			// is taken only when there is exactly one comma; anything else falls to the
			// TransferItem path.
			SharedPreferences preferences = context.getSharedPreferences("downloadebook", Context.MODE_PRIVATE);
			String path = preferences.getString(String.valueOf(downloadId), "");
			String parser[] = path.split(",");

			if (parser.length == 2) {
				String keyDec = parser[0];
				// If decryption returns null, the raw first part is used as the key.
				byte[] decrypt = AesUtils.decrypt(parser[0].getBytes());
				if (decrypt != null) {
					keyDec = new String(decrypt);
				}
				String mimeType = parser[1];
				final BookExtractTask task = new BookExtractTask(context, keyDec, mimeType);
				task.addListener(new TaskCallback() {
					@Override
					public void onComplete() {
						// No result path means no notification and no broadcast.
						if (task.getResultPath() != null) {
							NtlApplication.getInstance().showNotification(task.getResultPath());

							Intent broadcastIntent = new Intent("BROADCAST_DOWNLOAD_COMPLETE");
							broadcastIntent.putExtra("DOWNLOAD_ID", downloadId);
							broadcastIntent.putExtra("BOO_TITLE", task.getSourcePath());
							DownloadEbookReceiver.getContext(DownloadEbookReceiver.this).sendBroadcast(broadcastIntent);
						}
					}
				});
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// Null or empty means this id has no pending transfer, and nothing else is done.
				String bookId = NtlApplication.getInstance().popBookId(downloadId);
				if (!TextUtils.isEmpty(bookId)) {
					TransferItem item = new Gson().fromJson(bookId, TransferItem.class);
					final String bkName = item.getName();
					final String bkId = item.getFileName();
					final String bkUrl = item.getUrl();
					final String mType = item.getMimeType();

					// Check the download's status; on success, a URL without an extension is
					// replaced by the last segment of the download's URI.
					String newURL = bkUrl;
					DownloadManager.Query q = new DownloadManager.Query();
					q.setFilterById(downloadId);
					DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
					Cursor cursor = manager.query(q);
					// Only successful downloads continue. A URL with no extension is
					// replaced by the last segment of COLUMN_URI, so ".../book" becomes that
					// segment. A failed or any other status, or no row, leaves fileURL null, and
					// nothing is marked complete.
					if (cursor.moveToFirst() && cursor.getCount() > 0) {
						int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
						if (status == DownloadManager.STATUS_SUCCESSFUL) {
							if (TextUtils.isEmpty(FilenameUtils.getExtension(newURL))) {
								String downloadUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
								newURL = Uri.parse(downloadUri).getLastPathSegment();
							}
						} else {
							newURL = null;
						}
					} else {
						newURL = null;
					}
					final String fileURL = newURL;
					cursor.close();

					// Joins name, file name and MIME type with ";", e.g.
					// "Title;DAISY;application/zip".
					final String key = item.getName() + ";" +item.getFileName() + ";" + item.getMimeType();
					// A DAISY item needs a non-empty fileURL and is marked complete only after its
					// import task finishes; any other item needs just a non-null fileURL and is
					// marked at once.
					if ("DAISY".equals(bkId)) {
						if (!TextUtils.isEmpty(fileURL)) {
							final DaisyImportTask daisyTask = new DaisyImportTask(context, bkName, fileURL, mType);
							daisyTask.addListener(new TaskCallback() {
								@Override
								public void onComplete() {
									// Completion is recorded in three steps: the application's
									// download record, the chapter status set to COMPLETED, then
									// removal of the navigator's book record.
									NtlApplication.getInstance().onDownloadComplete(key, bkUrl, downloadId);
									new ChapterStore().updateChapterStatus(bkName, bkId, mType, bkUrl, TransferItem.TransferStatus.COMPLETED.value);
									LibraryNavigator.removeBookRecord(bkName, bkId, mType, bkUrl);
								}
							});
							daisyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					} else {
						if (fileURL != null) {
							NtlApplication.instance.onDownloadComplete(key, bkUrl, downloadId);
							new ChapterStore().updateChapterStatus(bkName, bkId, mType, bkUrl, TransferItem.TransferStatus.COMPLETED.value);
							LibraryNavigator.removeBookRecord(bkName, bkId, mType, bkUrl);
						}
					}
				}				
			}
		}

	}

}
