/*
 * Runs a variant of the new EPUB reader with a layout chosen from saved preferences. The
 * big-button layout hides the top bar and small buttons and drives a CReaderTtsPlayer from a touch
 * view. Other layouts show left and right buttons that move the pager. Bookmarks and saved
 * progress both find the current page in pageList from the left or right position, turn its page
 * index into a ratio of that spine item's page count, and store the result through a DAO before
 * syncing.
 */
package ebook;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralrelix.newepub.NewEpubActivity;
import com.ralrelix.newepub.PagePosition;

import ebook.player.CReaderTtsPlayer;
import ebook.player.PlayerController;

import annotation.db.EbookLabelDao;
import app.download.MediaItem;
import app.download.Session;
import app.library.LastPlaceDao;
import org.apache.commons.codec.digest.DigestUtils;

import sync.SyncManager;

import module.TTSCustomTouchView;

import model.Bookmark;

import tw.edu.galverex.viis.ntl_vilib.NtlApplication;
import tw.edu.galverex.viis.ntl_vilib.R;

public class VisiEpubActivity extends NewEpubActivity
{

	public static final String TAG = "VisiReaderActivity";
	/**
	 * Read from the readLayoutType preference and compared with item_big_button.
	 */
	public int layoutType;
	public PlayerController playerController;
	public TTSCustomTouchView ttsTouchView;
	public ImageView pageLeftButton;
	public ImageView pageRightButton;
	/**
	 * Taken from the "sentence" intent extra, which must be present as an Integer for the unboxing
	 * cast to succeed.
	 */
	public int sentenceIndex;
	public LinearLayout buttonZone;

	/**
	 * Example: page index 3 of 12 in the spine item stores a ratio of 0.25. Unlike saveProgress,
	 * this stores the raw session user id. When the spine index is negative or not in the
	 * pagination result, nothing is saved and no toast appears.
	 */
	public void addBookmark()
	{
		PagePosition pagePosition;
		int pageIndex = 0;
		int pSpine = 0;
		// The left page is used if present and not the -1 placeholder beside a cover, else the
		// right. If that slot is empty, the following slot is used.
		if (pageList.get(currentLeftPosition) != null && pageList.get(currentLeftPosition).getSpineIndex() >= 0)
		{
			pSpine = currentLeftPosition;
		}
		else
		{
			pSpine = currentRightPosition;
		}
		if (pageList.get(pSpine) != null)
		{
			pagePosition = pageList.get(pSpine);
		}
		else
		{
			pagePosition = pageList.get(pSpine + 1);
		}
		if (pagePosition != null && pagePosition.getSpineIndex() >= 0 && getPagenationResult().containsKey(asset.getOpf().getSpineItems().get(pagePosition.getSpineIndex())))
		{
			pageIndex = pagePosition.getPageIndex();
			int totalPageCount = getPagenationResult().get(asset.getOpf().getSpineItems().get(pagePosition.getSpineIndex()));
			double progress = pageIndex * 1.0 / totalPageCount;
			Bookmark bookmark = new Bookmark();
			bookmark.bookSerialId = asset.getSerialId();
			bookmark.itemIndex = String.valueOf(pagePosition.getSpineIndex());
			bookmark.rationOfNode = progress;
			bookmark.userId = Session.getInstance().getUserId();
			bookmark.prepare();
			EbookLabelDao ebookLabelDao = new EbookLabelDao();
			// When the insert returns false, the existing label is updated instead.
			if (!ebookLabelDao.insertLabel(bookmark))
				ebookLabelDao.updateLabel(bookmark);
			Toast.makeText(VisiEpubActivity.this, "新增標籤", Toast.LENGTH_LONG).show();
			// A sync is triggered after each saved bookmark.
			SyncManager.getInstance().sync();
		}
	}

	public final void setupPageButtons()
	{
		// Shows the small-button zone that onCreate hides for the big-button layout.
		buttonZone.setVisibility(View.VISIBLE);
		pageLeftButton = (ImageView) findViewById(R.id.btn_page_left);
		pageLeftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				previousPage();
			}
		});
		pageRightButton = (ImageView) findViewById(R.id.btn_page_right);
		pageRightButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				nextPage();
			}
		});
	}

	public final void initPlayer()
	{
		playerController = new PlayerController();
		// ttsTouchView must already be assigned, which onCreate does just before calling this.
		playerController.setPlayer(new CReaderTtsPlayer(VisiEpubActivity.this, ttsTouchView));
	}

	/**
	 * Jumps to page 0 of the spine item after the one shown, using the same left/right slot choice
	 * as addBookmark. The chosen slot must hold a page.
	 */
	public void turnPageForward()
	{
		int pSpine = 0;
		if (pageList.get(currentLeftPosition) != null)
		{
			pSpine = currentLeftPosition;
		}
		else
		{
			pSpine = currentRightPosition;
		}
		if (pageList.get(pSpine) != null)
		{
			pSpine = pSpine;
		}
		else
		{
			pSpine = pSpine + 1;
		}
		PagePosition pagePosition = pageList.get(pSpine);
		int spineIndex = pagePosition.getSpineIndex();
		turnPage(spineIndex + 1, 0, true);
	}

	public void nextPage()
	{
		// Does nothing until the pager exists.
		if (pager == null)
			return;
		pager.setCurrentItem(pager.getCurrentItem() + 1);
	}

	public void openSettingDrawer()
	{
		mDrawerLayout.openDrawer(settingDrawerView);
	}

	/**
	 * Mirror of turnPageForward that jumps to page 0 of the previous spine item.
	 */
	public void turnPageBackward()
	{
		int pSpine = 0;
		if (pageList.get(currentLeftPosition) != null)
		{
			pSpine = currentLeftPosition;
		}
		else
		{
			pSpine = currentRightPosition;
		}
		if (pageList.get(pSpine) != null)
		{
			pSpine = pSpine;
		}
		else
		{
			pSpine = pSpine + 1;
		}
		PagePosition pagePosition = pageList.get(pSpine);
		int spineIndex = pagePosition.getSpineIndex();
		turnPage(spineIndex - 1, 0, true);
	}

	public void previousPage()
	{
		if (pager == null)
			return;
		// Moves the pager back by one item.
		pager.setCurrentItem(pager.getCurrentItem() - 1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sentenceIndex = (int)getIntent().getExtras().get("sentence");
		AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
		boolean accessibilityEnabled = accessibilityManager.isEnabled();
		boolean touchExplorationEnabled = accessibilityManager.isTouchExplorationEnabled();
		((NtlApplication)getApplication()).resetQueue("EPUB閱讀器");
		SharedPreferences statusPrefs = this.getSharedPreferences("status", MODE_PRIVATE);
		layoutType = statusPrefs.getInt("readLayoutType", 0);
		View readerTopBar = findViewById(R.id.epub_reader_top_bar_zone);
		buttonZone = (LinearLayout) findViewById(R.id.free_small_button_zone);
		// The big-button layout hides the top bar and the small buttons, shows the play layout and
		// focuses the touch view. Any other value shows the page buttons.
		if (layoutType == getResources().getInteger(R.integer.item_big_button))
		{
			readerTopBar.setVisibility(View.INVISIBLE);
			buttonZone.setVisibility(View.GONE);
			((RelativeLayout)findViewById(R.id.visiPlayLayout)).setVisibility(View.VISIBLE);
			ttsTouchView = (TTSCustomTouchView) findViewById(R.id.ttsCustomView);
			ttsTouchView.setFocusable(true);
			ttsTouchView.requestFocus();
			ttsTouchView.setFromBigButton(true);
			initPlayer();
		}
		else
		{
			setupPageButtons();
		}
	}

	@Override
	public void onClickBookmarkBtn(View view)
	{
		addBookmark();
	}

	@Override
	public void onDestroy()
	{
		// Progress is saved before super.onDestroy.
		saveProgress();
		super.onDestroy();
	}

	/**
	 * Writes the current page as the last-place row and syncs only when the insert or update
	 * reports success.
	 */
	public final void saveProgress()
	{
		int pageIndex = 0;
		int pSpine = 0;
		LastPlaceDao lastPlaceDao = new LastPlaceDao();
		MediaItem mediaItem = lastPlaceDao.findLatestActive(asset.getId(), "ebook", null, Session.getInstance().getUserId());
		boolean hasValue = false;
		if (mediaItem != null)
		{
			hasValue = true;
		}
		String userId = DigestUtils.md5Hex(Session.getInstance().getUserId().getBytes());
		if (pageList.get(currentLeftPosition) != null)
		{
			pSpine = currentLeftPosition;
		}
		else
		{
			pSpine = currentRightPosition;
		}
		PagePosition pagePosition;
		if (pageList.get(pSpine) != null)
		{
			pagePosition = pageList.get(pSpine);
		}
		else
		{
			pagePosition = pageList.get(pSpine + 1);
		}
		if (pagePosition != null)
		{
			// When the pagination result has no entry for this spine item, mediaItem is not
			// rebuilt and keeps the row that findLatestActive returned.
			if (getPagenationResult().containsKey(asset.getOpf().getSpineItems().get(pagePosition.getSpineIndex())))
			{
				int totalPageCount = getPagenationResult().get(asset.getOpf().getSpineItems().get(pagePosition.getSpineIndex()));
				pageIndex = pagePosition.getPageIndex();
				double progress = pageIndex * 1.0 / totalPageCount;
				mediaItem = new MediaItem(asset.getId(), pagePosition.getSpineIndex(), null, "ebook", progress, 0, userId);
			}
			if (!hasValue)
			{
				if (lastPlaceDao.insert(mediaItem))
					SyncManager.getInstance().sync();
			}
			else
			{
				if (lastPlaceDao.update(mediaItem))
					SyncManager.getInstance().sync();
			}
		}
	}

}
