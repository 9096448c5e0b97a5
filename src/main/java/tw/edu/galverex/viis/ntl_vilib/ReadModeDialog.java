/*
 * Builds a full-screen read-mode button panel that passes each tap to one of three reader screens.
 * The constructor picks that screen once from the context's type. Each button calls the host's
 * matching navigation or bookmark method and then closes the panel. The method behind each button
 * differs per host.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import ebook.VisiEpubActivity;
import ebook.VisiFrontEpubActivity;
import ebook.VisiReaderActivity;

/**
 * 顯示閱讀模式下的按鈕面板 dialog 。
 * 目前暫時用在 {@link VisiFrontEpubActivity} 、 {@link VisiEpubActivity} 及 {@link VisiReaderActivity} 中，
 * 皆為全螢幕 theme 顯示。
 * 
 */
public class ReadModeDialog extends Dialog {

	/**
	 * These are public so hosts can reach the buttons after construction.
	 */
	public LinearLayout leaveButton, backButton, textButton, bookmarkButton, reversePageButton, nextPageButton, previousButton, nextButton;
	/**
	 * At most one of the three host fields is set. If the context matches none of them, only the
	 * back button does anything.
	 */
	public VisiFrontEpubActivity frontEpubActivity;
	public VisiEpubActivity epubActivity;
	public VisiReaderActivity readerActivity;

	/**
	 * Standard Constructor.
	 * 
	 * @param context
	 *            Activity引用。會透過這個去判斷要呼叫哪些對應的功能。
	 */
	public ReadModeDialog(Context context) {
		super(context, android.R.style.Theme_Light_NoTitleBar);
		// The layout must be set before the findViewById calls below, or they return null.
		setContentView(R.layout.dialog_read_mode_big_button1);

		if (context instanceof VisiFrontEpubActivity) {
			frontEpubActivity = (VisiFrontEpubActivity) context;
		} else if (context instanceof VisiEpubActivity) {
			epubActivity = (VisiEpubActivity) context;
		} else if (context instanceof VisiReaderActivity) {
			readerActivity = (VisiReaderActivity) context;
		}

		// 離開鈕。直接結束整個閱讀畫面。
		leaveButton = (LinearLayout) findViewById(R.id.btn_leave);
		// The leave button does not dismiss the panel itself. It relies on the host ending or
		// exiting the screen.
		leaveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (frontEpubActivity != null) {
					frontEpubActivity.finish();

				} else if (epubActivity != null) {
					epubActivity.finish();

				} else if (readerActivity != null) {
					// The reader screen closes through exitReader instead of finish.
					readerActivity.exitReader();
				}

			}
		});

		// 返回鈕。
		backButton = (LinearLayout) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();

			}
		});

		// 左側抽屜。
		textButton = (LinearLayout) findViewById(R.id.btn_text);
		// There is no reader branch because the button is hidden for the reader at the end of the
		// constructor. A tap there would neither act nor dismiss.
		textButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (frontEpubActivity != null) {
					frontEpubActivity.openDrawer();
					dismiss();

				} else if (epubActivity != null) {
					epubActivity.openSettingDrawer();
					dismiss();

				}

			}
		});

		// 書籤鈕。
		bookmarkButton = (LinearLayout) findViewById(R.id.btn_bookmark);
		bookmarkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (frontEpubActivity != null) {
					frontEpubActivity.addBookmark2();
					dismiss();

				} else if (epubActivity != null) {
					epubActivity.addBookmark();
					dismiss();

				} else if (readerActivity != null) {
					readerActivity.addBookmark();
					dismiss();

				}

			}
		});

		// 倒退頁面鈕。
		reversePageButton = (LinearLayout) findViewById(R.id.btn_reverse_page);
		reversePageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (frontEpubActivity != null) {
					// The front epub screen scrolls, while the epub screen turns by page.
					frontEpubActivity.scrollBackward();
					dismiss();

				} else if (epubActivity != null) {
					epubActivity.previousPage();
					dismiss();

				}else if (readerActivity != null) {
					// For the reader screen, these two buttons move the pager by one item
					// (goNextItem here, goPreviousItem below) instead of turning by page number.
					readerActivity.goNextItem();
					dismiss();

				}

			}
		});

		// 前進頁面鈕。
		nextPageButton = (LinearLayout) findViewById(R.id.btn_next_page);
		nextPageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (frontEpubActivity != null) {
					frontEpubActivity.scrollForward();
					dismiss();

				} else if (epubActivity != null) {
					epubActivity.nextPage();
					dismiss();

				}else if (readerActivity != null) {
					readerActivity.goPreviousItem();
					dismiss();

				}

			}
		});

		// 上一章鈕。
		previousButton = (LinearLayout) findViewById(R.id.btn_previous);
		previousButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chapter buttons call a different method per host: previousPage/nextPage on
				// the front epub and reader screens, and turnPageBackward/turnPageForward on the
				// epub screen.
				if (frontEpubActivity != null) {
					frontEpubActivity.previousPage();
					dismiss();

				} else if (epubActivity != null) {
					epubActivity.turnPageBackward();
					dismiss();

				} else if (readerActivity != null) {
					readerActivity.previousPage();
					dismiss();

				}

			}
		});

		// 下一章鈕。
		nextButton = (LinearLayout) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (frontEpubActivity != null) {
					frontEpubActivity.nextPage();
					dismiss();

				} else if (epubActivity != null) {
					epubActivity.turnPageForward();
					dismiss();

				} else if (readerActivity != null) {
					readerActivity.nextPage();
					dismiss();

				}

			}
		});

		if(readerActivity!=null){
			// INVISIBLE rather than GONE keeps the button's space, so the other buttons keep their
			// places.
			textButton.setVisibility(View.INVISIBLE);
		}
	}

}
