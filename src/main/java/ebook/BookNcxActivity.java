/*
 * Shows a book's table of contents and its saved labels in one list with two tabs, and launches
 * the reader activity that matches the stored read mode and the book type. onCreate loads the OPF
 * metadata, opens a DRM display session into PageCache.tag and parses the TOC into navItems. It
 * then wires the tabs and, in listen mode, realigns stored sentence labels with the current text
 * through updateTagsFromContent. The read mode lives in the "status" preferences;
 * showReadModeDialog writes it through setReadModeAndRefresh, and the tag handlers cast labels by
 * that mode. Chapter clicks and tag opens end in openReader, and the other paths end in an adapter
 * reload.
 */
package ebook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrelix.domain.Asset;
import com.ralrelix.domain.AppStorage;
import com.ralrelix.domain.CategoryNode;
import com.ralrelix.domain.OpfMetadata;
import com.jaltetix.drm.agent.domain.DRMActions;

import app.pagecache.PageCache;
import app.reader2.BookLoader;
import app.reader2.TocParser;
import app.welderia.FileUtils;
import app.welderia.TextSplitter;
import app.bookmenu.LabelAdapter;
import app.bookmenu.ReadPositionAdapter;
import annotation.db.EbookLabelDao;
import annotation.db.EbookViSiLabelDao;

import model.Bookmark;
import model.SentenceBookmark;

import tw.edu.galverex.viis.ntl_vilib.BaseDrawerActivity;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;
import tw.edu.galverex.viis.ntl_vilib.NtlApplication;
import tw.edu.galverex.viis.ntl_vilib.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BookNcxActivity extends BaseDrawerActivity{

	/**
	 * TOC entries from the nav document, or a single fallback entry when the TOC is missing or
	 * empty, so after onCreate completes the list holds at least one entry.
	 */
	public List<CategoryNode> navItems;
	public TextView subTitleLabel, tagLabel, titleLabel;
	public ListView chapterListView;
	public Asset asset;
	/**
	 * Root of the unpacked book from the launching intent; openReader forwards it as both bookRoot
	 * and bookPath.
	 */
	public String bookPath;
	public ReadPositionAdapter chapterAdapter;
	public LabelAdapter tagAdapter;
	/**
	 * Decides whether item text is read as HTML or from a parallel .txt file, hides the page-image
	 * mode button, and selects the reader activity.
	 */
	public boolean isEpub;
	public DecimalFormat decimalFormat = new DecimalFormat("0.0");
	/**
	 * Cached copies of the "status" preferences; readMode selects the label type, the DAO and the
	 * reader activity, and it is re-read in onResume and showReadModeDialog.
	 */
	public int readMode, readLayoutType;

	public SharedPreferences prefs;
	public Button switchButton;
	public ImageButton helpButton, nextButton, previousButton;
	/**
	 * Captured before the adapters are built and passed to their constructors; onResume refreshes
	 * this field, but this class does not push the new value into the existing adapters.
	 */
	public boolean accessibilityEnabled;
	public AccessibilityManager accessibilityManager;
	/**
	 * Never reassigned in this class; it is the third part of the key that records the label
	 * migration as done.
	 */
	public String ebookKey = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both extras are required; a launch without an extras bundle fails here before anything
		// is loaded.
		bookPath = (String)getIntent().getExtras().get("bookPath");
		asset = (Asset)getIntent().getExtras().get("asset");
		OpfMetadata metadata = null;
		String opfPath = null;
		try{
			isEpub = LibraryNavigator.isTextEpub(bookPath);
			opfPath = BookLoader.getOpfPath(bookPath);
			// Keeps the OPF's directory with its trailing slash, e.g. "OEBPS/content.opf" becomes
			// "OEBPS/", so nav and chapter paths can be appended directly.
			opfPath = opfPath.substring(0, opfPath.lastIndexOf("/")+1);
			metadata = BookLoader.loadOpf(bookPath);
			asset.setOpf(metadata);

			// The session tag must be set before updateTagsFromContent runs, because its
			// convertFile calls depend on it. Any failure in this block leaves opfPath or metadata
			// null, and the TOC fallback below is then used. A book without DRM opens no session
			// and leaves the tag null: a text EPUB's chapter files are then read plainly, but a
			// page-image book's pages, text twins and flow-view pages are read only through
			// convertFile(PageCache.tag, ...), which throws NumberFormatException on the null tag.
			PageCache.tag = null;
			PageCache.tag = LibraryNavigator.getDrmHelper().fetchContent(bookPath, DRMActions.DISPLAY.getValue(), null);
		}catch(Exception e){
			e.printStackTrace();
		}
		// The TOC is parsed only when every load step above succeeded and the OPF names a nav
		// document.
		if(opfPath != null && metadata != null && metadata.getNavPath() != null){
			TocParser parser = new TocParser();
			parser.parseToc(LibraryNavigator.getDrmHelper(), opfPath, metadata.getNavPath());

			navItems = parser.getEntries();
		}
		// Fallback entry whose id is the first guide item, so the list always offers a way into
		// the book; a click on it resolves to item index 0 in chapterItemClickListener.
		if(navItems == null || navItems.isEmpty()){
			if(navItems == null){
				navItems = new ArrayList<CategoryNode>();
			}
			CategoryNode positionInfo = new CategoryNode();
			positionInfo.id = asset.getOpf().getGuideItems().get(0);
			positionInfo.url = "目錄";
			navItems.add(positionInfo);
		}
		accessibilityManager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
		accessibilityEnabled = accessibilityManager.isEnabled();
		setContentView(R.layout.edot_chapter_list);

		initViews();
		setToolbarTitle("電子書閱讀");
		
		((NtlApplication) getApplication()).resetQueue("章節列表");
		((TextView) findViewById(R.id.title)).setText("書名："+asset.getTitle());
		helpButton = (ImageButton) findViewById(R.id.helpButton);

		// Mode and layout use the private "status" preferences, separate from the default
		// preferences that hold the help flag; readMode defaults to 1 here.
		prefs = getSharedPreferences("status", MODE_PRIVATE);
		readMode = prefs.getInt("readMode", 1);
		readLayoutType = prefs.getInt("readLayoutType", 0);

		switchButton = (Button)findViewById(R.id.btn_switch);
		switchButton.setVisibility(View.VISIBLE);
		switchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showReadModeDialog();
			}
		});

		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showReaderHelpDialog();
			}
		});

		subTitleLabel = (TextView)findViewById(R.id.subTitleLabel);
		// The tab listeners use chapterListView, chapterAdapter and tagLabel, which are assigned
		// further down; they run only on click, and the first click is the performClick after all
		// three exist.
		subTitleLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				subTitleLabel.setTextColor(Color.WHITE);
				subTitleLabel.setSelected(true);
				tagLabel.setSelected(false);
				tagLabel.setTextColor(Color.BLACK);
				chapterListView.setAdapter(chapterAdapter);
				chapterListView.setOnItemClickListener(chapterItemClickListener);
			}
		});

		tagLabel = (TextView)findViewById(R.id.tagLabel);
		tagLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tagLabel.setTextColor(Color.WHITE);
				tagLabel.setSelected(true);
				subTitleLabel.setSelected(false);
				subTitleLabel.setTextColor(Color.BLACK);
				chapterListView.setAdapter(tagAdapter);
				// Labels are reloaded for the book's serial id on every switch to this tab rather
				// than kept from an earlier load.
				tagAdapter.loadLabels(asset.getSerialId());
				tagAdapter.notifyDataSetChanged();
			}
		});

		chapterListView = (ListView)findViewById(R.id.listView);
		chapterAdapter = new ReadPositionAdapter(this, navItems, asset.getId(), accessibilityEnabled, isEpub);
		chapterListView.setAdapter(chapterAdapter);
		tagAdapter = new LabelAdapter(this, isEpub, accessibilityEnabled);
		// This programmatic click gives the chapter tab its selected style and installs
		// chapterItemClickListener; without it the list would show chapters but ignore clicks.
		subTitleLabel.performClick();

		// The help flag defaults to true, so the help dialog appears on the first open and until
		// the user turns it off.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean showHelp = sp.getBoolean("showReaderHelp", true);
		if (showHelp) {
			showReaderHelpDialog();
		}

		// Only sentence labels carry clause indexes to realign, and they are the labels used in
		// listen mode, so the migration runs only when the book opens in that mode.
		if (readMode == getResources().getInteger(R.integer.item_listen_mode)) {
			//標籤遷移
			updateTagsFromContent();
		}


	}

	@Override
	public void onResume() {
		super.onResume();
		// Mode and layout are re-read on every resume; the adapter refresh is posted 500 ms later
		// on this thread's Handler, and each adapter is null-checked first.
		readMode = prefs.getInt("readMode", 1);
		readLayoutType = prefs.getInt("readLayoutType", 0);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(tagAdapter != null) {
					tagAdapter.loadLabels(asset.getSerialId());
					tagAdapter.notifyDataSetChanged();
				}
				if(chapterAdapter != null) {
					chapterAdapter.addLastReadPosition();
					chapterAdapter.notifyDataSetChanged();
				}
				AccessibilityManager m = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
				accessibilityEnabled = m.isEnabled();
			}
		}, 500);

	}

	public AdapterView.OnItemClickListener chapterItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CategoryNode node = chapterAdapter.getItem(position);
			node.getId();
			// Drops any "#fragment" so the id can be looked up in the guide item list; a hit opens
			// that item from its start.
			String startId = node.getId().split("#")[0];
			int startIndex = asset.getOpf().getGuideItems().indexOf(startId);
			// Ids not in the guide list are read as "itemIndex,value". In listen mode the value is
			// a sentence index, and in other modes it is a ratio within the item. E.g. "3,0.25"
			// opens item 3 at ratio 0.25, while in listen mode "3,12" opens item 3 at sentence 12.
			// An id of any other shape does nothing.
			if(startIndex == -1){
				String[] ids = startId.split(",");
				if(ids.length == 2){
					if (readMode == getResources().getInteger(R.integer.item_listen_mode)) {
						openReader(Integer.parseInt(ids[0]), Double.parseDouble("0"),  (int) Double.parseDouble(ids[1]));
					}else{
						openReader(Integer.parseInt(ids[0]), Double.parseDouble(ids[1]), 0);
					}

				}
				return;
			}
			openReader(startIndex, Double.parseDouble("0"), 0);
		}

	};

	/**
	 * The tag list holds SentenceBookmark in listen mode and Bookmark otherwise. The cast must match the
	 * mode the labels were loaded under, which setReadModeAndRefresh keeps in step.
	 */
	public void openChapterAt(int itemIndex){
		// Listen mode resumes at the label's sentence; other modes open the label's item from its
		// start.
		if (readMode == getResources().getInteger(R.integer.item_listen_mode)) {
			SentenceBookmark bookmark = (SentenceBookmark) tagAdapter.getItem(itemIndex);
			openReader(Integer.parseInt(bookmark.getItemIndex())
					, 0,  bookmark.getSentence());
		}else{
			Bookmark bookmark = (Bookmark) tagAdapter.getItem(itemIndex);
			openReader(Integer.parseInt(bookmark.getItemIndex()), Double.parseDouble("0"), 0);
		}
	}

	/**
	 * Marks the label at this list position deleted through the DAO for the current mode, then
	 * reloads the list; a null item is ignored.
	 */
	public void deleteTag(int position) {
		if (readMode == getResources().getInteger(R.integer.item_listen_mode)) {
			final SentenceBookmark bookmark = (SentenceBookmark) tagAdapter.getItem(position);
			if (bookmark != null) {
				final EbookViSiLabelDao ebookLabelDao = new EbookViSiLabelDao();
				ebookLabelDao.markDeleted(bookmark);
				tagAdapter.loadLabels(asset.getSerialId());
				tagAdapter.notifyDataSetChanged();
			}
		}else{
			final Bookmark bookmark = (Bookmark) tagAdapter.getItem(position);
			if (bookmark != null) {
				final EbookLabelDao ebookLabelDao = new EbookLabelDao();
				ebookLabelDao.markDeleted(bookmark);
				tagAdapter.loadLabels(asset.getSerialId());
				tagAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Opens a dialog prefilled with the label's name, or "標籤" when the name is null or empty.
	 * Saving stores the text as typed through updateSyncFields and reloads the list, and cancel
	 * changes nothing. Because the text is stored as typed, an empty entry stores an empty name.
	 */
	public void editTag(int position) {
		String defaultLabel = "標籤";
		if (readMode == getResources().getInteger(R.integer.item_listen_mode)) {
			final SentenceBookmark bookmark = (SentenceBookmark) tagAdapter.getItem(position);

			if (bookmark != null) {
				String label = defaultLabel;
				if (bookmark.getLabelName() != null && bookmark.getLabelName().length() > 0) {
					label = bookmark.getLabelName();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("編輯");
				builder.setMessage("編輯標籤名稱");
				final EditText editText = new EditText(this);
				editText.setText(label);
				builder.setView(editText);

				builder.setPositiveButton("儲存", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						bookmark.setLabelName(editText.getText().toString());
						EbookViSiLabelDao ebookLabelDao = new EbookViSiLabelDao();
						ebookLabelDao.updateSyncFields(bookmark);
						tagAdapter.loadLabels(asset.getSerialId());
						tagAdapter.notifyDataSetChanged();
					}
				});
				builder.setNegativeButton("取消", null);
				builder.show();
			}
		}else{
			final Bookmark bookmark = (Bookmark) tagAdapter.getItem(position);
			if (bookmark != null) {
				String label = defaultLabel;
				if (bookmark.getLabelName() != null && bookmark.getLabelName().length() > 0) {
					label = bookmark.getLabelName();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("編輯");
				builder.setMessage("編輯標籤名稱");
				final EditText editText = new EditText(this);
				editText.setText(label);
				builder.setView(editText);
				builder.setPositiveButton("儲存", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						bookmark.setLabelName(editText.getText().toString());
						EbookLabelDao ebookLabelDao = new EbookLabelDao();
						ebookLabelDao.updateSyncFields(bookmark);
						tagAdapter.loadLabels(asset.getSerialId());
						tagAdapter.notifyDataSetChanged();
					}
				});
				builder.setNegativeButton("取消", null);
				builder.show();
			}
		}
	}

	/**
	 * The field changes at once, so this class's casts and DAO choices follow the new mode
	 * immediately; apply writes the preference asynchronously.
	 */
	public final void setReadModeAndRefresh(int readMode) {
		this.readMode = readMode;
		prefs.edit().putInt("readMode", this.readMode).apply();
		if(chapterAdapter != null) {
			chapterAdapter.addLastReadPosition();
			chapterAdapter.notifyDataSetChanged();
		}
		if(tagAdapter != null) {
			tagAdapter.loadLabels(asset.getSerialId());
			tagAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * False applies the chosen style (black background,
	 * "已選取" prefix for screen readers), and true applies the unchosen style.
	 */
	public final void styleButtons(boolean unchosen, Button... buttons) {
		// Null entries are skipped, so a button missing from the layout does not stop the others
		// from being styled.
		for (Button button : buttons) {
			if (button != null) {
				if (unchosen) {
					// 使用 Button 文字樣式調整
					button.setBackgroundColor(Color.LTGRAY);
					button.setTextColor(Color.BLACK);
					button.setContentDescription(button.getText());
				} else {
					button.setBackgroundColor(Color.BLACK);
					button.setTextColor(Color.WHITE);
					button.setContentDescription("已選取" + button.getText());
				}
			}
		}
	}
	public final void showReadModeDialog() {
		// Builds a dialog that cannot be cancelled; its only exit is the OK button, which only
		// closes it, since every mode or layout click takes effect as soon as it is made.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_ebook_read_mode, null);
		builder.setView(view);
		builder.setPositiveButton("確定", null);
		builder.setCancelable(false);
		builder.create().show();
		Button freeModeButton = (Button) view.findViewById(R.id.item_free_mode);
		Button listenModeButton = (Button) view.findViewById(R.id.item_listen_mode);
		Button pdfModeButton = (Button) view.findViewById(R.id.item_pdf_mode);
		Button smallButton = (Button) view.findViewById(R.id.item_small_button);
		Button bigButton = (Button) view.findViewById(R.id.item_big_button);
		// Page-image mode is offered only for non-EPUB books, and the big-button layout is hidden
		// while an accessibility service is on.
		if (isEpub) {
			pdfModeButton.setVisibility(View.GONE);
		}
		if (accessibilityManager != null && accessibilityManager.isEnabled()) {
			bigButton.setVisibility(View.GONE);
		}
		// This read defaults to 0, which matches no case below; in that case no mode button is
		// highlighted.
		readMode = prefs.getInt("readMode", 0);
		readLayoutType = prefs.getInt("readLayoutType", 0);

		// Cases 1 to 3 highlight the free, listen and page-image buttons in that order.
		switch (readMode) {
			case 1:
				styleButtons(false, freeModeButton);
				styleButtons(true, listenModeButton, pdfModeButton);
				break;
			case 2:
				styleButtons(false, listenModeButton);
				styleButtons(true, freeModeButton, pdfModeButton);
				break;
			case 3:
				styleButtons(false, pdfModeButton);
				styleButtons(true, freeModeButton, listenModeButton);
				break;
			default:
				break;
		}
		// Layout 1 highlights the small button and 2 the big one; 0, the default, highlights
		// neither.
		switch (readLayoutType) {
			case 1:
				styleButtons(false, smallButton);
				styleButtons(true, bigButton);
				break;
			case 2:
				styleButtons(false, bigButton);
				styleButtons(true, smallButton);
				break;
			default:
				break;
		}

		// Each mode click restyles all three mode buttons, including a hidden page-image button,
		// then persists the mode and refreshes both lists.
		freeModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				styleButtons(false, freeModeButton);
				styleButtons(true, listenModeButton, pdfModeButton);
				setReadModeAndRefresh(getResources().getInteger(R.integer.item_free_mode));
			}
		});

		listenModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				styleButtons(false, listenModeButton);
				styleButtons(true, freeModeButton, pdfModeButton);
				setReadModeAndRefresh(getResources().getInteger(R.integer.item_listen_mode));
			}
		});

		pdfModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				styleButtons(false, pdfModeButton);
				styleButtons(true, freeModeButton, listenModeButton);
				setReadModeAndRefresh(getResources().getInteger(R.integer.item_pdf_mode));
			}
		});

		// Layout clicks only persist readLayoutType; the cached field picks up the change on the
		// next resume or dialog open.
		smallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				styleButtons(false, smallButton);
				styleButtons(true, bigButton);
				prefs.edit().putInt("readLayoutType", getResources().getInteger(R.integer.item_small_button)).apply();
			}
		});

		bigButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				styleButtons(false, bigButton);
				styleButtons(true, smallButton);
				prefs.edit().putInt("readLayoutType", getResources().getInteger(R.integer.item_big_button)).apply();
			}
		});

	}

	/**
	 * Either button also closes the dialog. "不再提示" stores false so onCreate stops showing it, and
	 * "下次提示" stores true; closing it with Back leaves the flag unchanged.
	 */
	public final void showReaderHelpDialog() {

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		new AlertDialog.Builder(this)
				.setTitle("操作提示")
				.setMessage("可透過左下角按鈕切換閱讀或聆聽模式及介面。\n" +
						"在聆聽模式下可使用下列手勢操作：\n" +
						"雙指點兩下可暫停或繼續播放。\n" +
						"雙指向左滑動可倒轉。\n" +
						"雙指向右滑動可快轉。\n" +
						"書籤按鈕及其他設定於右上角，返回章節列表頁於左上角，下排控制按鈕依序可以執行上一章節、倒轉、暫停或繼續播放、快轉、下一章節、語速調整。\n" +
						"章節列表頁右下角提供操作說明。\n" +
						"開啟VoiceOver/Talkback僅支援小按鈕介面。")
				.setPositiveButton("不再提示", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						sp.edit().putBoolean("showReaderHelp", false).apply();
					}
				})
				.setNegativeButton("下次提示", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						sp.edit().putBoolean("showReaderHelp", true).apply();
					}
				})
				.show();
	}

	/**
	 * Marks the matching download status completed, sets the format string and picks the reader.
	 * EPUBs go to the listen or front reader; non-EPUBs go to the listen, free-reading or page
	 * reader by mode. Text selection is enabled for the front and free-reading readers and
	 * disabled for the EPUB listen reader. Any exception while building or starting the intent is
	 * caught and printed, and this screen stays open.
	 */
	public final void openReader(int startIndex, double ratioInNode, int sentenceIndex) {
		try{
			Intent intent = new Intent();
			if(isEpub){
				asset.setEpubDownloadStatus(Asset.DownloadStatus.COMPLETED);
				asset.setFormatString("applicatipn/epub+zip");
				if (readMode == getResources().getInteger(R.integer.item_listen_mode)) {
					intent.setClass(this, VisiListenEpubActivity.class);
					intent.putExtra("enableTextSelection", false);
				}else {
					intent.setClass(this, VisiFrontEpubActivity.class);
					intent.putExtra("enableTextSelection", true);
				}

			}else{
				asset.setNonepubDownloadStatus(Asset.DownloadStatus.COMPLETED);
				asset.setFormatString("applicatipn/phej+zip");
				if (readMode == getResources().getInteger(R.integer.item_listen_mode)) {
					intent.setClass(this, VisiListenEpubActivity.class);
				}else if (readMode == getResources().getInteger(R.integer.item_free_mode)) {
					intent.setClass(this, VisiEpubActivity.class);
					intent.putExtra("enableTextSelection", true);
				}else if (readMode == getResources().getInteger(R.integer.item_pdf_mode)) {
					intent.setClass(this, VisiReaderActivity.class);
				}
			}
			intent.putExtra("isEpub", isEpub);
			intent.putExtra("startIndex", startIndex);
			// Callers give the position as an item index plus either a ratio within the item or a
			// sentence index, and set the one they do not use to 0.
			intent.putExtra("rationOfNode", ratioInNode);
			intent.putExtra("sentence", sentenceIndex);
			intent.putExtra("bookRoot", bookPath);
			intent.putExtra("bookPath", bookPath);
			// Static shared state; each launch overwrites it with this book's path.
			AppStorage.sdcardFolder = bookPath;
			intent.putExtra("asset", asset);
			intent.putExtra("isTrialReading", false);
			intent.putExtra("drmHelper", LibraryNavigator.getDrmHelper());
			this.startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Realigns stored sentence labels with the current clause and sentence split of each guide
	 * item, so that each label points at a sentence of the current split.
	 */
	public final void updateTagsFromContent() {

		EbookViSiLabelDao dao = new EbookViSiLabelDao();
		List<SentenceBookmark> labelList = dao.getActiveViSiLabels(asset.getSerialId());
		// Runs only when the book has active sentence labels, a non-empty guide list and no
		// recorded migration for this asset and key.
		if(labelList != null && labelList.size() > 0 &&
				asset.getOpf().getGuideItems() != null &&
				asset.getOpf().getGuideItems().size() > 0 &&
				!NtlApplication.getInstance().isLabelTransferred(asset.getId(), "ebook", ebookKey)){

			// A label's stored item index is the guide item position, so labels are fetched per
			// position, passed as a string.
			for(int i = 0; i < asset.getOpf().getGuideItems().size(); i++){
				List<SentenceBookmark> nodeLabelList = dao.getActiveViSiLabelsByItem(asset.getSerialId(), Integer.toString(i));
				Objects.toString(nodeLabelList);
				if (nodeLabelList == null || nodeLabelList.size() <= 0) {
					continue;
				}
				String nodeString = "";
				if (!isEpub) {
					String guideTitle = asset.getOpf().getGuideItems().get(i);
					// Non-EPUB text lives in a parallel .txt file under JALTETIX/fulltext, for
					// example "ch01.html" becomes "ch01.txt". bookPath is expected to end with a
					// path separator.
					guideTitle = guideTitle.substring(0, guideTitle.lastIndexOf(".")) + ".txt";
					final File file = new File(bookPath + "JALTETIX/fulltext/" + guideTitle);
					if (file.exists()) {
						// Decryption uses the DRM session opened in onCreate and stored in
						// PageCache.tag; without one (a book without DRM) the file is read plainly.
						final byte[] rawData = PageCache.tag == null ? FileUtils.readBytes(file) : LibraryNavigator.getDrmHelper().convertFile(PageCache.tag,
								file.getAbsolutePath()).getData();
						nodeString = new String(rawData);
					}
				} else {
					String nodeName = asset.getOpf().getGuideItems().get(i);
					try {
						// If decoding fails, nodeName keeps its encoded form because it is
						// reassigned only on success.
						nodeName = URLDecoder.decode(nodeName, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.toString();
					}
					// The OPF path is looked up again for each item; when it is null the item
					// yields no text and its labels stay as they are.
					String opfPath = BookLoader.getOpfPath(bookPath);
					String bookRoot = null;
					byte[] nodeByte = null;
					if (opfPath != null) {
						bookRoot = opfPath.substring(0, opfPath.lastIndexOf("/") + 1);
						nodeByte = PageCache.tag == null ? FileUtils.readBytes(new File(bookRoot + nodeName)) : LibraryNavigator.getDrmHelper().convertFile(PageCache.tag, bookRoot + nodeName).getData();
						String nodeTxt = new String(nodeByte);
						// Takes the text from "</head>" (or from the start when there is none) up
						// to "</body>" and strips the markup; without "</body>" the item yields no
						// text and its labels stay as they are.
						int bodyPoint = nodeTxt.indexOf("</head>");
						int endPoint = nodeTxt.indexOf("</body>");
						if (endPoint > -1) {
							nodeString = Html.fromHtml(nodeTxt.substring(Math.max(bodyPoint, 0), endPoint)).toString();
						}
					}
				}
				if (nodeString.length() > 0) {
					// The label's stored sentence number is an index into clauseList, while its
					// new index k is a position in sentenceList.
					List<String> clauseList = TextSplitter.splitClauses(nodeString);
					List<String> sentenceList = TextSplitter.splitSentences(nodeString);
					for (int j = 0; j < nodeLabelList.size(); j++) {
						SentenceBookmark nodeBookmark = nodeLabelList.get(j);
						String labelSentence = nodeBookmark.getPreviewText();
						labelSentence = TextSplitter.normalizeSentence(labelSentence);
						int labelClauseIndex = nodeBookmark.getSentence();
						// A label whose normalized preview is empty cannot be matched, so it is
						// deleted.
						if (labelSentence.length() == 0) {
							dao.markDeleted(nodeBookmark);
							continue;
						}
						// Neighbouring clauses are joined to the label text with commas to form
						// two probes. E.g. for clauses A, B, C with the label on B (index 1), the
						// probes are "A,B" and "B,C". At the first or last clause the missing side
						// stays empty, so that probe becomes a plain test for the label text.
						String previousClause = "";
						String followingClause = "";
						if (labelClauseIndex > 0) {
							previousClause = clauseList.get(labelClauseIndex - 1);
							previousClause = TextSplitter.normalizeSentence(previousClause);
							previousClause = previousClause + ",";
						}
						if (labelClauseIndex + 1 < clauseList.size()) {
							followingClause = clauseList.get(labelClauseIndex + 1);
							followingClause = TextSplitter.normalizeSentence(followingClause);
							followingClause = "," + followingClause;
						}
						// 以前後子句比對，找出標籤在新斷句中的位置
						for (int k = 0; k < sentenceList.size(); k++) {
							String sentence = sentenceList.get(k);
							if (sentence.contains(previousClause + labelSentence) ||
									sentence.contains(labelSentence + followingClause) ||
									sentence.equals(labelSentence)) {
								// The same index with identical text needs no update.
								if (k == labelClauseIndex && sentence.equals(labelSentence)) {
									break;
								}
								if (k != labelClauseIndex && dao.hasActiveSentence(nodeBookmark.getBookSerialId(), nodeBookmark.getItemIndex(), Integer.toString(k))) {
									dao.markDeleted(nodeBookmark);
									break;
								}
								// Otherwise the label takes index k and the whole new sentence as
								// its preview; this also happens when k equals the old index but
								// the text differs.
								dao.updatePreview(nodeBookmark, Integer.toString(k), sentence);
								break;
							}
						}
					}
				}
			}
		}
		// Recorded even when the guard above failed, e.g. when the book had no labels yet, so for
		// a given asset id and key the migration is attempted only once.
		NtlApplication.getInstance().markLabelTransferred(asset.getId(), "ebook", ebookKey);
	}
}
