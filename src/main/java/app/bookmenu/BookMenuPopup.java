/*
 * Builds a popup menu for one borrowed book record and wires up its buttons: cancel, return,
 * renew, shelf toggle, problem report, and read or download. Each network action runs a task whose
 * TaskCallback shows a dialog or toast, updates the local EbookDao row, and dismisses the popup.
 * The read button goes through ReadButtonListener. A book that is not yet downloaded starts a
 * download. A completed book first runs an EbookDownloadTask as an update check, kept in
 * downloadTask and progressDialog, whose result leads either to showRedownloadDialog or to
 * openBook. openBook assembles an Asset and intent extras, then launches one of two reader
 * activities depending on whether touch exploration is on.
 */
package app.bookmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrelix.domain.AppStorage;
import com.ralrelix.domain.Asset;

import app.download.Book;
import app.download.BookRecord;
import app.download.BookRecord.DownloadStatus;
import app.download.PairedList;
import app.download.Session;
import app.download.VoiceSettings;
import app.reader2.BookLoader;
import app.task.ContinueBookTask;
import app.task.EbookDownloadTask;
import app.task.ReportUrlTask;
import app.task.ReturnBookTask;
import app.task.TaskCallback;
import app.welderia.FileUtils;

import annotation.db.EbookDao;

import ebook.NtlFrontEpubActivity;
import ebook.OldNtlFrontEpubActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;
import tw.edu.galverex.viis.ntl_vilib.NtlApplication;
import tw.edu.galverex.viis.ntl_vilib.ProblemReportActivity;
import tw.edu.galverex.viis.ntl_vilib.R;

public class BookMenuPopup extends PopupWindow {

	
	/**
	 * Kept after construction because the dialogs, toasts, file paths and activity launches
	 * triggered by later clicks all need it.
	 */
	private Context context;
	private LinearLayout layout;
	
	private View placeholderView;
	
	/**
	 * The private "status" store; openBook reads readLayoutType from it, so it is assigned in the
	 * constructor before any button can be clicked.
	 */
	private SharedPreferences preferences;

	/**
	 * Inflated from book_menu; every view the menu touches is looked up on it.
	 */
	View contentView;

	/**
	 * Every listener captures the same BookRecord instance, so a successful renewal changes the
	 * caller's object in place as well as the database row.
	 */
	public BookMenuPopup(final Context context, final BookRecord book) {
		super(context);
		

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		contentView = layoutInflater.inflate(R.layout.book_menu, null);
		setContentView(contentView);

		this.context = context;

		// getFileSize() is read as epoch milliseconds and formatted as the loan due date
		// (yyyy/MM/dd) in the device's default time zone.
		String expiredDate = new SimpleDateFormat("yyyy/MM/dd").format(new Date(book.getFileSize()));
		
		TextView title = (TextView) contentView.findViewById(R.id.menu_book_title);
		// The text from getCoverUrl() is used both as the shown title and as its content
		// description, so a screen reader announces exactly what is displayed.
		title.setContentDescription(book.getCoverUrl());
		title.setText(book.getCoverUrl());

		preferences = context.getSharedPreferences("status",
				Context.MODE_PRIVATE);
		
		TextView expiredDateView = (TextView) contentView.findViewById(R.id.menu_book_expired_date);
		
		// When getDescription() is non-null it is appended on a second line under the due date;
		// when it is null only the due date appears.
		expiredDateView.setText("借閱期限：" + expiredDate + (book.getDescription() != null ? "\n" + book.getDescription() : ""));

		TextView buttonCancel = (TextView) contentView.findViewById(R.id.menu_cancel_btn);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BookMenuPopup.this.dismiss();
			}
		});

		TextView returnBookBtn = (TextView) contentView.findViewById(R.id.menu_return_book_btn);
		returnBookBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ReturnBookTask returnBookTask = new ReturnBookTask(context, book.getBookId());
				returnBookTask.addListener(new TaskCallback() {
					@Override
					public void onComplete() {
						// The dialog shows the task message whether or not the return succeeded;
						// its OK button also dismisses the popup.
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setCancelable(false);
						builder.setMessage(returnBookTask.getMessage());
						builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								BookMenuPopup.this.dismiss();
							}
						});
						builder.show();
						// On success only the local status field is rewritten to RETURNED. On
						// failure the result string goes to showLoginError, which reacts only to
						// "login".
						if (returnBookTask.isSuccess()) {
							EbookDao ebookDao = new EbookDao();
							ebookDao.updateField(Session.getInstance()
									.getUserId(), book.getBookId(), "status",
									String.valueOf(BookRecord.ReadState.RETURNED.value));
							BookMenuPopup.this.dismiss();
						} else {
							showLoginError(returnBookTask.getResult());
						}
					}
				});
				returnBookTask.execute();
			}
		});

		TextView collectionBtn = (TextView) contentView.findViewById(R.id.menu_collection_btn);
		View renewBookDividerView = contentView.findViewById(R.id.menu_renew_divider);
		TextView renewBookBtn = (TextView) contentView.findViewById(R.id.menu_renew_book_btn);
		renewBookBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ContinueBookTask continueBookTask = new ContinueBookTask(context, book.getBookId());
				continueBookTask.addListener(new TaskCallback() {
					@Override
					public void onComplete() {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setCancelable(false);
						// The message comes from getBookName(), and on failure getDueDate() is
						// passed to showLoginError, so those getters carry the server's message
						// and result code.
						builder.setMessage(continueBookTask.getBookName());
						builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								BookMenuPopup.this.dismiss();
							}
						});
						builder.show();
						if (continueBookTask.isContinued()) {
							// The due date (fileSize), description and starred flag are copied
							// from the server's record into the caller's record, which is marked
							// READABLE and saved whole; a null result leaves both unchanged.
							BookRecord result = continueBookTask.getBook();
							if (result != null) {
								EbookDao ebookDao = new EbookDao();
								book.setFileSize(result.getFileSize());
								book.setDescription(result.getDescription());
								book.setStarred(result.getStarred());
								book.setReadState(BookRecord.ReadState.READABLE);
								ebookDao.updateBook(Session.getInstance().getUserId(), book);
								
								BookMenuPopup.this.dismiss();
							}
						} else {
							showLoginError(continueBookTask.getDueDate());
						}
					}
				});
				continueBookTask.execute();
			}
		});
		// Renewal is offered only when getStarred() is true; otherwise the button and its divider
		// are removed from the layout.
		if (!book.getStarred()) {
			renewBookDividerView.setVisibility(View.GONE);
			renewBookBtn.setVisibility(View.GONE);
		}
		
		
		TextView readBookBtn = (TextView) contentView
				.findViewById(R.id.menu_read_book_btn);

		
		readBookBtn.setOnClickListener(new ReadButtonListener(this, book, context));
		

		TextView reportBookBtn = (TextView)contentView.findViewById(R.id.menu_report_book_btn);
		reportBookBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				final ReportUrlTask task = new ReportUrlTask(context);
				task.addListener(new TaskCallback() {
					@Override
					public void onComplete() {
						// The report screen opens only when results exist and one matches "EBook";
						// otherwise the click ends silently with no message.
						if(task.getResults() != null && task.getResults().size() > 0){
							PairedList pl = task.findMatching("EBook");
							if(pl != null){
								Intent intent = new Intent(context, ProblemReportActivity.class);
								intent.putExtra("bookId", book.getBookId());
								intent.putExtra("problem", pl);
								context.startActivity(intent);
							}
						}
					}
				});
				// The thread-pool executor keeps this task from waiting behind other AsyncTasks on
				// the default serial executor.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
					
		// The label depends on the book's current shelf state as reported by LibraryNavigator, and
		// the click toggles that state.
		collectionBtn.setText(LibraryNavigator.shelfButtonLabel(book.getBookId()));
		collectionBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Book selectBook = buildDownloadInfo(book);
				LibraryNavigator.toggleBookOnShelf(context, book.getBookId(), book.getSubtitle(), selectBook);
				BookMenuPopup.this.dismiss();
			}
		});
		
		// A DOWNLOADING book disables the read button and an UN_DOWNLOAD one relabels it as a
		// download; COMPLETED keeps the layout's text.
		if (book.getDownloadStatus() == DownloadStatus.DOWNLOADING) {
			readBookBtn.setText("下載中");
			readBookBtn.setEnabled(false);
		} else if (book.getDownloadStatus() == DownloadStatus.UN_DOWNLOAD) {
			readBookBtn.setText("下載");
		}

		// The popup must be focusable for the title to take focus in the delayed step below.
		this.setFocusable(true);

		// One second after construction the title takes focus and sends TYPE_VIEW_FOCUSED, so
		// accessibility services announce the book title once the caller has shown the popup.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				title.setFocusable(true);
				title.requestFocus();
				title.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		}, 1000);

	}

	/**
	 * Set only by ReadButtonListener for COMPLETED books, then read by ReadUpdateCheckCallback and
	 * by showRedownloadDialog, which reuses the same task to enqueue the download.
	 */
	EbookDownloadTask downloadTask;
	
	/**
	 * "Continue reading" opens the existing files. "Re-download" deletes them, marks the record
	 * DOWNLOADING, dismisses the popup, and one second later enqueues downloadTask and saves
	 * lastUpdate as this book's stored update date, so the next check compares against it.
	 */
	private void showRedownloadDialog(final BookRecord book, final String lastUpdate) {
		new AlertDialog.Builder(this.context).setMessage("書檔有更新，是否要重新下載？")
				.setNegativeButton("繼續閱讀", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openBook(book);
						BookMenuPopup.this.dismiss();
					}

				}).setPositiveButton("重新下載", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteBookFiles(book.getBookId());
						Session session = Session.getInstance();
						EbookDao ebookDao = new EbookDao();
						ebookDao.updateDownloadStatus(session.getUserId(),
								book.getBookId(),
								BookRecord.DownloadStatus.DOWNLOADING.value);
						BookMenuPopup.this.dismiss();
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								downloadTask.enqueueDownloads();
								((NtlApplication)(((Activity)context).getApplication())).saveUpdateDate(book.getBookId(), "ebook", "", lastUpdate);
							}
						}, 1000);
					}
				}).show();
	}

	/**
	 * Only the exact result "login" shows the re-login toast and clears the Session; null or any
	 * other value is ignored.
	 */
	protected void showLoginError(String result) {
		if ("login".equals(result)) {
			Toast.makeText(context, "請重新登入", Toast.LENGTH_LONG).show();
			Session.getInstance().clear();
		}
	}

	/**
	 * Shown while the update check runs; ReadUpdateCheckCallback dismisses it before deciding what
	 * to open.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Clears only the book's folder under the external files path. It removes the OEBPS, META-INF
	 * and mimetype entries when they are directories, plus any file whose name merely contains
	 * .vepub, .epub, .vhej or .hej. Other files stay.
	 */
	private void deleteBookFiles(final String bookId) {
		String bookPath = FileUtils.getExternalFilesPath(this.context) + bookId + "/";
		File bookDir = new File(bookPath);
		if (bookDir.exists()) {
			for (File file : bookDir.listFiles()) {
				if (file.isDirectory()
						&& ("OEBPS".equals(file.getName())
								|| "mimetype".equals(file.getName()) || "META-INF"
									.equals(file.getName()))) {
					FileUtils.deleteRecursively(file);
				} else if (!file.isDirectory()) {
					if (file.getName().contains(".vepub")
							|| file.getName().contains(".epub")
							|| file.getName().contains(".vhej")
							|| file.getName().contains(".hej"))
						file.delete();
				}
			}
		}
	}
	
	/**
	 * Takes the app's external files directory for the data-directory path, drops its last path
	 * segment and appends bookId, so /a/b/c yields /a/b/<bookId>/. It returns "" when external
	 * storage is unavailable.
	 */
	private String getBookDirectory(final String bookId) {

		File sdFile = context.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath());
		
		if (sdFile == null) {
			return "";
		}
		String basePath = sdFile.getAbsolutePath();
		basePath = basePath.substring(0, basePath.lastIndexOf("/"));

		return new StringBuilder(basePath).append(File.separator)
				.append(bookId).append(File.separator).toString();
	}

	/**
	 * Copies record getters into a Book for the shelf toggle, with the pairings exactly as listed;
	 * for example, itemType receives the user id and title receives getCoverUrl().
	 */
	private Book buildDownloadInfo(BookRecord book) {
		Book selectBook = new Book();

		selectBook.bookId = book.getBookId();
		selectBook.itemType = Session.getInstance().getUserId();
		selectBook.title = book.getCoverUrl();
		selectBook.author = book.getLocalPath();
		selectBook.publisher = book.getPublisher();
		selectBook.language = book.getFormat();
		selectBook.format = book.getDownloadUrl();
		selectBook.edition = book.getLanguage();
		selectBook.location = book.getSubtitle();
		selectBook.status = book.getCategory();

		return selectBook;
	}
	
	/**
	 * Decides by the book's download status at click time. DOWNLOADING matches neither branch, so
	 * such a click does nothing.
	 */
	private class ReadButtonListener implements View.OnClickListener {
		private final BookMenuPopup popup;
		private final BookRecord book;
		private final Context context;
		
		public ReadButtonListener(BookMenuPopup popup, BookRecord book, Context context) {
			this.popup = popup;
			this.book = book;
			this.context = context;
		}




		@Override
		public void onClick(final View v) {
			// Not yet downloaded: a toast appears, the download check starts, the popup closes at
			// once and an analytics action is logged. The return skips the COMPLETED branch.
			if (book.getDownloadStatus() == DownloadStatus.UN_DOWNLOAD) {
				Toast.makeText(context, "檔案下載中 請稍候", Toast.LENGTH_LONG)
						.show();
				EbookDownloadTask task = new EbookDownloadTask(
						context, book.getBookId(), "", 
						LibraryNavigator.formatApiName(book.getCategory()));
				task.addListener(new ReadDownloadCallback(this, task));
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				popup.dismiss();
			
				NtlApplication app = (NtlApplication)(((Activity)context).getApplication());
				app.logActionWithValue("電子書", "下載", book.getBookId(), 0L); 

				return;

			}
			if (book.getDownloadStatus() == DownloadStatus.COMPLETED) {

				// An indeterminate "checking" dialog covers the update check. The task is stored
				// on the popup so the callback and the re-download dialog can reach it.
				popup.progressDialog = ProgressDialog.show(context,
						"檢查中", "請等待", true);
				popup.downloadTask = new EbookDownloadTask(
						context, book.getBookId(), "",
						LibraryNavigator.formatApiName(book.getCategory()));
				popup.downloadTask.addListener(new ReadUpdateCheckCallback(this));
				popup.downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			
		}
		

		/**
		 * Runs after the download check. If the book is downloadable it is marked DOWNLOADING in
		 * memory and in the database before the downloads are enqueued; otherwise a toast shows
		 * the task message or a generic fallback.
		 */
		private class ReadDownloadCallback implements TaskCallback {

			private final EbookDownloadTask task;

			private final ReadButtonListener listener;

			public ReadDownloadCallback(ReadButtonListener listener,
					EbookDownloadTask task) {
				this.listener = listener;
				this.task = task;
			}

			@Override
			public void onComplete() {
				if (task.isDownloadable()) {
					listener.book
							.setDownloadStatus(DownloadStatus.DOWNLOADING);
					EbookDao ebookDao = new EbookDao();
					ebookDao.updateDownloadStatus(Session
							.getInstance().getUserId(), listener.book.getBookId(),
							DownloadStatus.DOWNLOADING.value);
					task.enqueueDownloads();

				} else {
					String message = "發生問題";
					if (task.getMessage() != null) {
						message = task.getMessage();
					}
					Toast.makeText(listener.context, message,
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		private class ReadUpdateCheckCallback implements TaskCallback {

			private final ReadButtonListener listener;

			public ReadUpdateCheckCallback(ReadButtonListener listener) {
				this.listener = listener;
			}

			@Override
			public void onComplete() {
				listener.popup.progressDialog.dismiss();
				// getTitle() carries the server's last-update date, expected in the yyyy/MM/dd
				// form parsed below.
				String lastUpdate = listener.popup.downloadTask.getTitle();
				// With no items or no date there is nothing to compare, so the book opens
				// directly.
				if (listener.popup.downloadTask.getItems() == null
						|| listener.popup.downloadTask.getItems().size() <= 0
						|| lastUpdate == null) {
					listener.popup.openBook(listener.book);
					listener.popup.dismiss();
					return;
				}
				NtlApplication app = (NtlApplication)(((Activity)this.listener.context).getApplication());
				// The locally stored update date. Null means none was ever saved, which triggers
				// the re-download question.
				String lastUpdated = app.getUpdateDate(listener.book.getBookId(), "ebook", "");
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
					// 本機紀錄的更新日期較舊時詢問是否重新下載
					if (lastUpdated == null || sdf.parse(lastUpdated).getTime() < sdf.parse(lastUpdate).getTime()) {
						listener.popup.showRedownloadDialog(listener.book,
								lastUpdate);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				listener.popup.openBook(listener.book);
				listener.popup.dismiss();
			}

		}
	}

	
	/**
	 * Builds the reader Asset from the book's folder (external files path + bookId + "/"), then
	 * picks the reader from the accessibility state and passes layout and voice settings as
	 * extras.
	 */
	public void openBook(BookRecord book) {
		String bookPath = FileUtils.getExternalFilesPath(this.context) + book.getBookId() + "/";
		
		Asset asset = new Asset();
		// The serial id comes from getTitle() and the shown title from getCoverUrl(), matching the
		// title used in the menu.
		asset.setSerialId(book.getTitle());
		asset.setId(book.getBookId());
		asset.setTitle(book.getCoverUrl());
		asset.setFormats(new ArrayList<>());
		asset.setUserId(Session.getInstance().getUserId());
		asset.setOpf(BookLoader.loadOpf(bookPath));
		
		boolean isEpub = false;
		try {
			// If isTextEpub throws, neither download status nor format string is set, and isEpub
			// stays false.
			isEpub = LibraryNavigator.isTextEpub(bookPath);
			if(isEpub){
				asset.setEpubDownloadStatus(Asset.DownloadStatus.COMPLETED);
				asset.setFormatString("applicatipn/epub+zip");
			} else {
				asset.setNonepubDownloadStatus(Asset.DownloadStatus.COMPLETED);
				asset.setFormatString("applicatipn/phej+zip");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent intent = new Intent();
		
		// Static shared value, set before launch so code outside this intent sees the current book
		// folder.
		AppStorage.sdcardFolder = bookPath;
		
		intent.putExtra("bookRoot", bookPath);
		intent.putExtra("asset", asset);
		intent.putExtra("drmHelper", LibraryNavigator.getDrmHelper());
		
		final AccessibilityManager am = (AccessibilityManager)this.context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		final boolean enabled  = am.isEnabled();
		final boolean explorationMode = am.isTouchExplorationEnabled();
		// Read mode requires accessibility to be enabled and touch exploration to be on; either
		// alone is not enough.
		boolean isReadMode = (enabled && explorationMode);
		
		intent.putExtra("isReadMode", isReadMode);

		// Defaults to layout type 1 when the preference was never saved.
		int readLayoutType = preferences.getInt("readLayoutType", 1);

		intent.putExtra("readLayoutType", readLayoutType);

		List<VoiceSettings> voiceList = NtlApplication.getInstance().getVoices();
		// The voiceArray extra is added only for a non-empty voice list and holds each voice's
		// language in list order.
		if (voiceList != null && voiceList.size() > 0) {
			String array[] = new String[voiceList.size()];
			for (int i = 0; i < voiceList.size(); i++) {
				array[i] = voiceList.get(i).getLanguage();
				intent.putExtra("voiceArray", array);
			}
		}

		intent.putExtra("isEpub", isEpub);
		String selectedVoice = NtlApplication.instance.getVoiceLabel();
		intent.putExtra("selectedVoice", selectedVoice);
		
		
		// 在無障礙模式時電子書閱讀器啟用舊版
		if (isReadMode) {
			intent.setClass(context, OldNtlFrontEpubActivity.class);
			context.startActivity(intent);	
		} else {
			// In the non-accessibility path the launch is handed to ProgressEbookDialog through
			// its intent field rather than started here.
			intent.setClass(this.context, NtlFrontEpubActivity.class);
			ProgressEbookDialog progressEbookDialog = new ProgressEbookDialog(context);

			progressEbookDialog.intent = intent;
			progressEbookDialog.show();
		}

	}
}
