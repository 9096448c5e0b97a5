/*
 * Popup for an overdue borrowed book offering delete, renew and cancel. Delete and renew each
 * start a task and act in its completion callback; a successful renewal updates the passed
 * BookRecord in place and saves it through EbookDao for the session's user. One second after
 * construction the title takes focus for accessibility services.
 */
package app.bookmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import annotation.db.EbookDao;

import app.download.BookRecord;
import app.download.Session;
import app.task.BookDataDeleteTask;
import app.task.LoanBookTask;
import app.task.TaskCallback;

import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;
import tw.edu.galverex.viis.ntl_vilib.R;

/**
 * 暫借書逾期選單
 * 
 */
public class ExpiredBookMenu extends PopupWindow {
	public Context context;

	/**
	 * 暫借書逾期選單 Constructor
	 * @param context
	 * @param book		逾期的暫借書
	 */
	public ExpiredBookMenu(final Context context, final BookRecord book) {
		super(context);

		// 將layout轉換為View，作為選單的內容
		View view = LayoutInflater.from(context).inflate(
				R.layout.book_expired_menu, null);
		setContentView(view);
		
		this.context = context;
		
		final TextView titleView = (TextView) view.findViewById(R.id.menu_expired_title);
		
		TextView deleteBtn = (TextView) view
				.findViewById(R.id.menu_expired_delete_btn);
		// The popup stays open while the delete task runs and closes only from the task's
		// completion callback.
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			// 刪除按鈕的click事件
			@Override
			public void onClick(View v) {
				// 刪除這本書的資料
				BookDataDeleteTask deleteTask = new BookDataDeleteTask(context, book);
				deleteTask.addListener(new TaskCallback() {
					// 完成後的動作
					@Override
					public void onComplete() {
						dismiss();
					}
				});
				deleteTask.execute();
			}
		});

		TextView lendBtn = (TextView) view
				.findViewById(R.id.menu_expired_lend_btn);
		lendBtn.setOnClickListener(new View.OnClickListener() {
			// 延長借閱按鈕的click事件
			@Override
			public void onClick(View v) {
				// When the formatted category is null or empty, a fixed default label is sent to
				// the loan task instead.
				String groupName = LibraryNavigator.formatDisplayName(book.getCategory());
				if(TextUtils.isEmpty(groupName))
					groupName = "電子書";
				
				final LoanBookTask loanTask = new LoanBookTask(context, book.getBookId(), groupName, "");
				loanTask.addListener(new TaskCallback() {
					// 完成後的動作
					@Override
					public void onComplete() {
						// 顯示借閱結果
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
						// The dialog closes only through its button, and that button also
						// dismisses the popup.
						dialogBuilder.setCancelable(false);
						dialogBuilder.setMessage(loanTask.getBookName());
						dialogBuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dismiss();
							}
						});
						// The dialog is shown before the outcome check, so the book-name message
						// appears on success and on failure alike.
						dialogBuilder.show();
						
						// If the task returns a null book, the popup stays open until the dialog's
						// button closes it.
						if (loanTask.isContinued()) {
							// 取得借閱後的書籍資料
							BookRecord loanedBook = loanTask.getBook();
							if (loanedBook != null) {
								EbookDao ebookdao = new EbookDao();
								
								// 更新內容(檔案大小,描述,星號記號,閱讀狀態)
								book.setFileSize(loanedBook.getFileSize());
								book.setDescription(loanedBook.getDescription());
								book.setStarred(loanedBook.getStarred());
								// The readable state goes into the record and, as its numeric
								// value, into the status column.
								BookRecord.ReadState readState = BookRecord.ReadState.READABLE;
								book.setReadState(readState);

								ebookdao.updateBook(Session.getInstance().getUserId(), book);
								ebookdao.updateField(Session.getInstance().getUserId(),book.getBookId(), "status",
										String.valueOf(readState.value));

								dismiss(); // 關閉popup窗
							}
						} else {
							// 有錯誤訊息
							showMessage(loanTask.getDueDate(), loanTask.getBookName());
						}
					}
				});
				loanTask.execute();
			}
		});

		TextView cancelBtn = (TextView) view
				.findViewById(R.id.menu_expired_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			// 取消按鈕的click事件
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		setFocusable(true);
		// new Handler() uses the calling thread's Looper, so the constructor must run on a thread
		// that has one, normally the UI thread. The 1000 ms delay lets the popup appear before
		// focus moves.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// 將游標換到標題訊息
				titleView.setFocusable(true);
				titleView.requestFocus();
				titleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		}, 1000);
	}

	/**
	 * A code of "login" asks the user to log in again and clears the session. Any other code
	 * toasts message, unless message is null or empty.
	 */
	public final void showMessage(String code, String message) {
		if ("login".equals(code)) {
			Toast.makeText(context, "請重新登入", Toast.LENGTH_LONG)
					.show();
			Session.getInstance().clear(); // 要求重新登入
		} else {
			if ((message != null) && (!"".equals(message)))
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}
}
