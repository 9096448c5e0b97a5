/*
 * Shows news categories and lets the user open one category's list or search news by keyword, both
 * in NewsListItemPage. Categories come from NewsStore when the network is down and from
 * NewsListTask otherwise, and either way they go through showCategories. A NEWS_ID in the starting
 * intent is held until the categories are shown, then used to jump straight to that news item's
 * category list. The starting intent's extras bundle is kept and cleared before each navigation,
 * then reused for the outgoing intent.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import app.library.CategoryMapAdapter;
import app.library.NewsStore;
import app.task.NewsListTask;
import app.task.TaskCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewsCategoryActivity extends BaseDrawerActivity {
	public NewsStore newsApi;
	public Bundle extras;
	/**
	 * Set only from the starting intent and cleared after its first use in showCategories.
	 */
	public String pendingNewsId;
	public CategoryMapAdapter newsAdapter;
	public EditText queryEdit;
	public ImageView searchButton;
	public List<Map<String, Object>> categories = new ArrayList<Map<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NtlApplication) getApplication()).resetQueue("最新消息");

		this.newsApi = new NewsStore(this);

		// 取得從Activity來的訊息
		this.extras = getIntent().getExtras();
		if (this.extras.get("NEWS_ID") != null) {
			this.pendingNewsId = (String) this.extras.get("NEWS_ID");
		}

		setContentView(R.layout.news_category);
		// 引用元件
		initViews();
		setToolbarTitle(getString(R.string.btn_news));
		((NtlApplication) getApplication()).resetQueue(getString(R.string.btn_news));

		// Offline, stored categories are shown at once and the categories field stays empty;
		// online, the task's list is stored in the field and then shown.
		if (!LibraryNavigator.isNetworkAvailable()) {
			showCategories(this.newsApi.getCategories());
		} else {
			final NewsListTask task = new NewsListTask(this);
			task.addListener(new TaskCallback() {
				public void onComplete() {
					categories = task.getCategories();
					showCategories(categories);
				}
			});
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// Search views are bound whichever path loads the categories, so searching works before
		// the categories arrive.
		bindSearchViews();
	}

	/**
	 * 隱藏鍵盤
	 * 
	 * @param view
	 */
	public final void hideKeyboard(View view) {
		// Hides the keyboard for whichever view has focus, not for the argument, and does nothing
		// when no view has focus.
		View v = getCurrentFocus();
		if (v != null) {
			// 隱藏鍵盤
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * 送出關鍵字進行查詢
	 * 
	 * @param keyword
	 *            關鍵字
	 */
	public final void searchKeyword(String keyword) {
		// 跳到關鍵字查詢結果清單頁面
		openKeywordList(keyword);
	}

	/**
	 * 綁上查詢事件
	 */
	public final void bindSearchViews() {
		// 取得查詢輸入框
		this.queryEdit = (EditText) findViewById(R.id.edit_query);
		// 設定查詢框的點擊事件
		this.queryEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Only the down event of Enter is handled; it is consumed even when the box is
				// empty, in which case no search runs but the keyboard still hides.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						// 判斷輸入框是否為空值
						if (!TextUtils.isEmpty(NewsCategoryActivity.this.queryEdit
								.getText()))
							searchKeyword(queryEdit.getText().toString());
						// 隱藏鍵盤
						hideKeyboard(queryEdit);
						return true;
					}
				}
				// Other keys and the up event are not consumed, so normal typing carries on.
				return false;
			}
		});
		
		// 查詢按鈕
		this.searchButton = (ImageView) findViewById(R.id.btn_keyword_query);
		this.searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 判斷輸入框是否為空值
				if (TextUtils
						.isEmpty(NewsCategoryActivity.this.queryEdit.getText()) == false)
					searchKeyword(queryEdit.getText().toString());
				// 隱藏鍵盤
				hideKeyboard(queryEdit);
			}
		});
	}

	public void showCategories(List<Map<String, Object>> categories) {
		// The pending id is looked up in the stored news; when found with a category, that list
		// opens while the id is still set, so it is passed along. The id is cleared afterwards
		// either way, so later calls don't reopen it.
		if (this.pendingNewsId != null) {
			Map<String, Object> news = this.newsApi
					.findNewsById(this.pendingNewsId);
			if (news != null) {
				String category = (String) news.get("CategoryName");
				if (category != null) {
					openCategoryList(category);
				}
			}
			this.pendingNewsId = null;
		}

		ListView listView = (ListView) findViewById(R.id.News_ListView);
		this.newsAdapter = new CategoryMapAdapter(this, categories);
		listView.setAdapter(this.newsAdapter);

		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Uses the list passed in, the same one the adapter shows, so click positions
				// match the rows.
				openCategoryList(categories.get(position).get("CategoryName")
						.toString());
			}
		});
	}

	/**
	 * 查看分類清單
	 * 
	 * @param category
	 */
	public final void openCategoryList(String category) {
		// extras is cleared and reused; a pending NEWS_ID is passed on with CategoryName so the list
		// page opens that item.
		String newsId = this.pendingNewsId;
		this.extras.clear();
		this.extras.putString("CategoryName", category);
		if (newsId != null) {
			this.extras.putString("NEWS_ID", newsId);
		}
		Intent intent = new Intent();
		intent.putExtras(this.extras);
		intent.setClass(NewsCategoryActivity.this, NewsListItemPage.class);
		NewsCategoryActivity.this.startActivity(intent);
	}

	/**
	 * 查看關鍵字搜尋結果
	 * 
	 * @param keyword
	 */
	public final void openKeywordList(String keyword) {
		// Clearing drops any CategoryName or NEWS_ID left from an earlier navigation, so the list
		// page sees only the keyword.
		this.extras.clear();
		this.extras.putString("keyword", keyword);
		Intent intent = new Intent();
		intent.putExtras(this.extras);
		intent.setClass(NewsCategoryActivity.this, NewsListItemPage.class);
		NewsCategoryActivity.this.startActivity(intent);
	}
}
