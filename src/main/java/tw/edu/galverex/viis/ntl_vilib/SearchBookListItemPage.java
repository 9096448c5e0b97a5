/*
 * Shows a list of library books, either passed in through intent extras or fetched from a search
 * URL, with scroll paging, keyword filtering within the list, a filter screen and per-format
 * download marks. onCreate and onNewIntent store the extras in bundle and call initFromArguments,
 * which sets title, paging and urlQuery, then either shows the passed list or runs a LoadBookTask
 * whose callback calls setupList. buildSearchUrl reads title, urlQuery, bundle, nowPage, pageSize
 * and the static FilterStore, so those must be set before any load. Scrolling to the end calls
 * loadNextPage, and every load ends in updateDownloadStatus. The shared-preference download
 * listener is registered in initFromArguments and unregistered in finish and onDestroy.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import annotation.db.EbookDao;

import app.library.AudioDownloadChecker;
import app.library.BookStore;
import app.library.QueryFilters;
import app.library.FilterStore;
import app.library.SearchResultAdapter;

import app.download.Book;
import app.download.CollectionLibrary;
import app.download.BookMeta;
import app.download.BookPage;
import app.download.BookRecord;
import app.download.Session;

import app.task.BookshelfSyncTask;
import app.task.LoadBookTask;
import app.task.TaskCallback;
import app.task.UrlBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * <strong>功能描述: 線上資源清單顯示頁面</strong><br>
 * <p>
 * 包含瀏覽書籍，我的書籍，相關主題等資料呈現
 * </p>
 */
public class SearchBookListItemPage extends BaseDrawerActivity {
	
	/** 額外資料的bundle */
	public Bundle bundle;
	
	/** 載入資料放至到一個book list中 */
	public List<Book> books = new ArrayList<>();
	/**
	 * Holds the most recent page fetched by loadNextPage before it is appended to the adapter.
	 */
	public List<Book> pageBooks = new ArrayList<>();
	/**
	 * Reused buffer for keyword matches, cleared on every filterByKeyword call.
	 */
	public List<Book> filteredBooks = new ArrayList<>();
	public TextView titleView;
	
	public int placeholderInt1 = 0;
	public int placeholderInt2 = 0;
	public int placeholderInt3 = 0;
	/**
	 * Page number of the last requested page, starting at 1; while it is 0, onScroll never loads
	 * more.
	 */
	public int nowPage = 0;
	/**
	 * Rows per page; while it is 0, scroll paging is off and the URL-scheme branch of
	 * buildSearchUrl adds no paging parameters.
	 */
	public int pageSize = 0;
	
	/**
	 * Chooses the URL branch, the filter function name and whether paging applies, always by
	 * substring match, so the order of those checks decides ties.
	 */
	public String title;
	public Context context;
	/**
	 * When set, back and home open SearchBook instead of finishing.
	 */
	public boolean fromRoot;

	/** 登入狀態顯示的使用者 */
	public Session session;
	public ListView listView;
	public boolean sessionLoggedIn;
	/**
	 * Stops onScroll from starting a second next-page load; set in onScroll and cleared in
	 * loadNextPage's callback.
	 */
	public boolean loadingMore = false;
	/**
	 * Set when the filter screen is opened, so onRestart knows to reload; cleared on item click
	 * and after onRestart.
	 */
	public boolean filterPending;
	public SearchResultAdapter adapter;
	public BookStore ebookChecker;
	public AudioDownloadChecker audioChecker;
	public ProgressDialog progressDialog;
	public EditText queryEditText;
	public ImageView filterButton;
	public ImageView keywordButton;
	/**
	 * Query string from a URL scheme; when not empty it takes priority in buildSearchUrl and hides
	 * the filter button.
	 */
	public String urlQuery;
	/**
	 * Fallback query appended to the base URL when FilterStore yields no query string.
	 */
	public String originalQuery = "";
	/**
	 * Keyword parameters appended to the SearchBook API path.
	 */
	public String searchParams;
	/**
	 * 下載狀態監聽器
	 */
	public SharedPreferences.OnSharedPreferenceChangeListener downloadStateListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// A null adapter means setupList has not run yet, so there are no rows to refresh.
			if (adapter == null) {
				return;
			}
			// Only keys with ";" count as download-state keys, and their first field is compared
			// with book ids, so a key such as "X;Y" refreshes only if some book has id "X".
			if (key.contains(";")) {
				String[] collectionInfo = key.split(";");
				for (Book book : books) {
					if (collectionInfo[0].equals(book.getBookId()))
					{
						// Recomputes marks for the whole list, not only the matching book, and
						// break stops after the first match.
						updateDownloadStatus(books);
						break;
					}
				}
			}
		}
	};

	/**
	 * <strong>功能概述: 設置清單與Adapter</strong><br>
	 * 
	 * @param books
	 *            - Book list
	 */
	public void setupList(List<Book> books) {
		// Each call builds a new adapter over the given list, replacing any earlier one.
		listView = (ListView) findViewById(R.id.pageListView);
		adapter = new SearchResultAdapter(this, books);
		listView.setAdapter(adapter);
		
		// 從清單中點選書籍設置事件
		// ListItem click event
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Cleared so that returning from the detail page does not trigger the filter
				// reload in onRestart.
				filterPending = false;
				Book book = (Book) adapter.getItem(position);
				Intent intent;
				// A row with no book id but a cover string is treated as a link: the cover is
				// parsed as a URI and opened with ACTION_VIEW.
				if(TextUtils.isEmpty(book.getBookId()) && !TextUtils.isEmpty(book.getCover())){
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(book.getCover()));
					startActivity(intent);
				}else{
					// Every other row opens the detail page with the book id as the only extra.
					Bundle bundle = new Bundle();
					bundle.putString("bookId", book.getBookId());
					String bookFullId = book.getBookId();
					intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(SearchBookListItemPage.this, SearchBookContentPage.class);
					startActivity(intent);
				}
			}

		});
		
		// 滾軸事件
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
			@Override
			public void onScroll(AbsListView view, final int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads more only if no load is running, paging is known, the last row is visible
				// and every requested page came back full. With nowPage 2 and pageSize 20, 40 rows
				// request page 3, but 35 rows mean the last page was short, so nothing loads.
				if (adapter == null) {
					// nothing to do
				} else if (!loadingMore && pageSize != 0 && nowPage != 0 && firstVisibleItem + visibleItemCount >= totalItemCount &&
				        adapter.getCount() == nowPage * pageSize) {
					loadingMore = true;
					loadNextPage(firstVisibleItem);
				}
			}
		});
		// Uses the books field, which the callers in this class also pass as the argument.
		updateDownloadStatus(this.books);
	}

	/**
	 * Each show creates and stores a new indeterminate dialog; hiding needs an earlier show, since
	 * progressDialog is null until then.
	 */
	public final void showLoading(boolean show) {
		if (show) {
			progressDialog = ProgressDialog.show(SearchBookListItemPage.this,
					"讀取書籍中", "請等待", true);
		} else if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Does nothing until setupList has created the adapter.
	 */
	public final void refreshBookList(List<Book> books){
		if (adapter != null) {
			adapter.setResults(books);
			adapter.notifyDataSetChanged();
			updateDownloadStatus(books);
		}
	}

	/**
	 * Falls back to "查詢結果" in the toolbar when no subtituteTitle extra is given.
	 */
	public final void setTitleFromBundle(Bundle bundle) {
		String title = bundle.getString("subtituteTitle");
		if (TextUtils.isEmpty(title)) {
			setToolbarTitle("查詢結果");
		} else {
			setToolbarTitle(title);
		}
	}

	@Override
	public void finish() {
		super.finish();
		NtlApplication.getInstance().unregisterDownloadListener(downloadStateListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		NtlApplication.getInstance().unregisterDownloadListener(downloadStateListener);
	}
	
	/**
	 * Checked in order: an open end drawer is closed first, then fromRoot returns to SearchBook,
	 * then a confirm dialog is shown, and only otherwise does the default back run.
	 */
	@Override
	public void onBackPressed() {
		final DrawerLayout drawerLayout = this.drawerLayout;
		if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.END)) {
			closeDrawer();
		} else if (fromRoot) {
			Intent intent = new Intent();
			intent.setClass(this, SearchBook.class);
			startActivity(intent);
		} else if(isSecondaryPage() && !specifyBack) {
			new AlertDialog.Builder(this).setTitle("是否關閉視障隨身聽APP？")
					.setPositiveButton("確認", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							NtlApplication.getInstance().restartApp(SearchBookListItemPage.this);
						}
					})
					.setNegativeButton("取消", null)
					.show();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Activity 創立時呼叫
	 * 參照 AndroidManifest.xml 清單中的Activity 屬性
	 * 決定這個Activity 啟動的初始甚麼東西<br>
	 * 希望在一開始的時候啟動甚麼方法， 時做在這裡面。<br>
	 * 相當於os 中的 main
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The layout must be set before initViews and the findViewById calls, and context must be
		// assigned before initFromArguments, because LoadBookTask and FilterStore.buildQueryString
		// receive it. FilterStore.dirty is reset so filters changed on another page are not
		// applied here.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_resource);
		initViews();
		context = this;
		// 從URL Scheme的網址，透過該規範來傳遞URL網址。
		bundle = getIntent().getExtras();
		FilterStore.dirty = false;
		initFromArguments();

	}

	/**
	 * The page is reused for a new request, so the new intent's extras replace the old ones before
	 * rebuilding.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Refresh the activity contents when there is a new intent with URL scheme URL received.
		bundle = intent.getExtras();
		FilterStore.dirty = false;
		// Assigned here because initFromArguments only sets urlQuery when the key exists;
		// getString returns null otherwise, which clears an old scheme query.
		urlQuery = bundle.getString("urlSchemeQuery");
		initFromArguments();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			if (fromRoot) {
				Intent intent = new Intent();
				intent.setClass(this, SearchBook.class);
				startActivity(intent);
			} else {
				finish();
			}
		} else if (itemId == R.id.home_icon) {
			openDrawer();
		}
		// Returns false whichever item was handled.
		return false;
	}
	
	/**
	 * Reloads only when the user went to the filter screen and returned with changed, non-empty
	 * filters; otherwise marks are recomputed, since downloads may have changed while the page was
	 * hidden.
	 */
	@Override
	public void onRestart(){
		super.onRestart();
		if (filterPending && FilterStore.dirty && FilterStore.filters != null &&
				FilterStore.filters.size() != 0) {
			loadBooks();
		} else {
			updateDownloadStatus(books);
		}
		filterPending = false;
	}
	
	
	/**
	 * 當載入請求的頁面通知完成時，根據回應的書籍資料更新
	 * mListView，並繼續維持滾軸位置在當下顯示的項目。
	 * 
	 * @param firstVisibleIndex
	 *            當下顯示的第一項位置。
	 */
	public final void loadNextPage(final int firstVisibleIndex) {
		// Incremented before the URL is built so the request asks for the next page.
		nowPage++;
		// 針對某些項目類型從清單載入書籍的方式不同
		if (title
				.contains(getString(R.string.btn_book_collections))) {
			return;
		}
		
		String findBookURL = buildSearchUrl();

		final LoadBookTask loadTask = new LoadBookTask(context, findBookURL);
		loadTask.addListener(new TaskCallback() {
			
			@Override
			public void onComplete() {
				BookPage bookPage = loadTask.getBookInfo();
				
				// 有需要載入更多資料，並且資料還沒有載入時
				if (adapter != null && bookPage != null && bookPage.getBooks() != null &&
						bookPage.getBooks().size() != 0) {
					// An empty or missing page adds nothing, so the row count stays below nowPage
					// * pageSize and onScroll stops asking for more. For example, 40 rows with
					// nowPage now 3 and pageSize 20 fails the check.
					pageBooks = bookPage.getBooks();

					adapter.addResults(pageBooks);
					adapter.notifyDataSetChanged();
					// Keep the list at the scrolled position.
					listView.setSelection(firstVisibleIndex + 2);
					// Rebinds books to the adapter's full results so keyword filtering and marks
					// cover every loaded page.
					books = adapter.getResults();
					updateDownloadStatus(books);
				}
				loadingMore = false;
			}
		});
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * 執行首次搜尋任務，以建立查詢結果顯示清單
	 */
	public final void loadFirstPage() {
		// Restarts at page 1; the result replaces the shown list through refreshBookList, so an
		// adapter must already exist.
		nowPage = 1;
		String findBookURL = buildSearchUrl();

		final LoadBookTask loadTask = new LoadBookTask(context, findBookURL);
		loadTask.addListener(new TaskCallback() {
			
			@Override
			public void onComplete() {
				BookPage bookPage = loadTask.getBookInfo();
				
				if (bookPage != null && bookPage.getBooks() != null) {
					books = bookPage.getBooks();
					refreshBookList(books);
				}
			}
		});
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * The first matching case wins: a URL-scheme query first, then fixed title substrings in
	 * order, then a default.
	 */
	public final String buildSearchUrl() {
		String findBookURL;

		// 從 URL scheme 跳轉過來時，直接使用 URL Scheme 傳遞過來的查詢字串
		if (!TextUtils.isEmpty(urlQuery)) {
			// A base URL from the extras plus the raw scheme query; paging is added only when
			// pageSize is non-zero.
			findBookURL = new StringBuilder().append(bundle.getString("searchBookUrl")).append(urlQuery).toString();
			if (pageSize != 0) {
				findBookURL = new StringBuilder(findBookURL).append("&nowPage=").append(nowPage).append("&pageSize=").
						append(pageSize).toString();
			}
		} else if (title.contains("查詢結果")) {
			
			// Filter parameters come from FilterStore when filters have changed and produce text,
			// otherwise from QueryFilters.
			findBookURL = new StringBuilder(UrlBuilder.buildUrl(new StringBuilder(), "/API/SearchBook.asp?")).append(searchParams).toString();
			
			if (FilterStore.dirty && !TextUtils.isEmpty(FilterStore.buildQueryString(context, "SearchBook"))) {
				findBookURL = new StringBuilder(findBookURL).append(FilterStore.buildQueryString(context,
						"SearchBook")).toString();
			} else {
				findBookURL = new StringBuilder(findBookURL).append(QueryFilters.buildQuery()).toString();
			}

			// Paging parameters are added here even when pageSize is 0.
			findBookURL = new StringBuilder(findBookURL).append("&submitTask=simple&nowPage=")
					.append(nowPage).append("&pageSize=").append(pageSize).toString();
		} else if (title.contains(getString(R.string.btn_topics))) {
			// 相關主題
			if (!TextUtils.isEmpty(FilterStore.buildQueryString(context, "BookListInClass"))) {
				// This branch appends the filter query without stripping a leading "&", unlike the
				// branches below.
				findBookURL = bundle.getString("searchBookUrl") +
						FilterStore.buildQueryString(context, "BookListInClass");
			} else {
				findBookURL = bundle.getString("searchBookUrl") + originalQuery;
			}
			findBookURL = new StringBuilder(findBookURL).append("&nowPage=").append(nowPage).append("&pageSize=")
					.append(pageSize).toString();

		} else if (title.contains(getString(R.string.btn_resources))) {
			if (!TextUtils.isEmpty(FilterStore.buildQueryString(context, "VIResoucesV2"))) {
				String query = FilterStore.buildQueryString(context, "VIResoucesV2");
				// A leading "&" is removed because the query follows the base URL directly.
				if(query.startsWith("&")) {
				    query = query.substring(1);
                }
				findBookURL = bundle.getString("searchBookUrl") + query;
			} else {
				findBookURL = bundle.getString("searchBookUrl") + originalQuery;
			}
			findBookURL = new StringBuilder(findBookURL).append("&nowPage=").append(nowPage).append("&pageSize=")
					.append(pageSize).toString();

		} else if (title.contains(getString(R.string.btn_my_interest_topic))) {
			// 主題資源
			if (!TextUtils.isEmpty(FilterStore.buildQueryString(context, ""))) {
				String query = FilterStore.buildQueryString(context, "");
				if(query.startsWith("&")) {
				    query = query.substring(1);
                }
				findBookURL = bundle.getString("searchBookUrl") + query;
			} else {
				findBookURL = bundle.getString("searchBookUrl") + originalQuery;
			}
			findBookURL = new StringBuilder(findBookURL).append("&nowPage=").append(nowPage).append("&pageSize=")
					.append(pageSize).toString();

		} else if (title.contains(getString(R.string.btn_new_books))) {
			String query = FilterStore.buildQueryString(context, "NewBooksList");
			if(!TextUtils.isEmpty(query) && query.startsWith("&")) {
			    query = query.substring(1);
            }
			// New-book lists insert "?" before the query and send no paging parameters.
			findBookURL = new StringBuilder().append(bundle.getString("searchBookUrl")).append("?").append(query).toString();
		} else if (title.contains(getString(R.string.btn_popular_resource))) {
			// 熱門資源
			if (!TextUtils.isEmpty(FilterStore.buildQueryString(context, "VIResoucesV2"))) {
				String query = FilterStore.buildQueryString(context, "VIResoucesV2");
				if(query.startsWith("&")) {
				    query = query.substring(1);
                }
				findBookURL = bundle.getString("searchBookUrl") + query;
			} else {
				findBookURL = bundle.getString("searchBookUrl") + originalQuery;
			}
			findBookURL = new StringBuilder(findBookURL).append("&nowPage=").append(nowPage).append("&pageSize=")
					.append(pageSize).toString();

		} else {
			
			// Any other title uses the general filter query with no paging parameters.
			String query = FilterStore.buildQueryString(context, "");
			if(!TextUtils.isEmpty(query) && query.startsWith("&")) {
			    query = query.substring(1);
            }
			findBookURL = new StringBuilder().append(bundle.getString("searchBookUrl")).append(query).toString();
		}
		return findBookURL;
	}

    /**
     * Ignores its argument and hides the keyboard for whichever view has focus.
     */
    public final void hideKeyboard(View view) {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    public void loadBooks() {
		// The personal shelf syncs the bookshelf and shows the session's patron book list. Other titles
		// reload page 1 of their search.
		if (title.contains("個人書架")) {
            this.showLoading(true);
			BookshelfSyncTask task = new BookshelfSyncTask(this);
			if (task.getStatus() != AsyncTask.Status.FINISHED) {
				task.addListener(new TaskCallback() {
					
					@Override
					public void onComplete() {
						// The list is cast to ArrayList, so getBookList must return one; the
						// session must be non-null here.
						books = (ArrayList<Book>) session.getPatronRecord().getBookList();
						refreshBookList(books);
                        SearchBookListItemPage.this.showLoading(false);
					}
				});
				task.execute();

			}
		} else {
			loadFirstPage();
		}
	}
	
	/**
	 * For each book with collections, builds one line per recognised format: the format label held
	 * in getIsbn, a state and the collection name. For example, an MP3 format that is queued and
	 * not downloading in collection A gives "有聲書(MP3)已下載(A)". Formats matching no state add
	 * nothing, trim drops the last newline, and books without collections keep their earlier mark.
	 */
	public final void updateDownloadStatus(final List<Book> books) {
        if (books == null || books.size() == 0) {
            return;
        }
        for (Book book : books) {
            if (book.getCollections() != null) {
                String status = "", collectionStr = "";
                for (CollectionLibrary collection : book.getCollections()) {
                    collectionStr = "(" + collection.getName() + ")";
                    if (collection.getItems() != null) {
                        for (BookMeta format : collection.getItems()) {
                            String isbn = format.getIsbn();
                            if (isbn != null && !isbn.isEmpty()) {
                                if (isbn.contains("電子點字書")) {
                                    // A stored file with no download running is shown as 已下載;
                                    // a stored file still downloading as 下載中.
                                    if (ebookChecker.hasBook(book.getBookId(), format.getFileType()) && NtlApplication.instance.isNotDownloading(book.getBookId(), "edot", format.getFileType())) {
                                        status += isbn + "已下載" + collectionStr + "\n";
                                    } else if (ebookChecker.hasBook(book.getBookId(), format.getFileType()) &&
                                            !NtlApplication.instance.isNotDownloading(book.getBookId(), "edot", format.getFileType())
                                    ) {
                                        status += isbn + "下載中" + collectionStr + "\n";
                                    }
                                } else if (isbn.contains("有聲書(MP3)")) {
                                    if (audioChecker.isQueued(book.getBookId(), format.getFileType()) && NtlApplication.instance.isNotDownloading(book.getBookId(), "mp3", format.getFileType())) {
                                        status += isbn + "已下載" + collectionStr + "\n";
                                    } else if (audioChecker.isQueued(book.getBookId(), format.getFileType()) &&
                                            !NtlApplication.instance.isNotDownloading(book.getBookId(), "mp3", format.getFileType())
                                    ) {
                                        status += isbn + "下載中" + collectionStr + "\n";
                                    }
                                } else if (isbn.contains("有聲書(DAISY)")) {
                                    if (audioChecker.isQueued(book.getBookId(), format.getFileType()) && NtlApplication.instance.isNotDownloading(book.getBookId(), "DAISY", format.getFileType())) {
                                        status += isbn + "已下載" + collectionStr + "\n";
                                    } else if (audioChecker.isQueued(book.getBookId(), format.getFileType()) &&
                                            !NtlApplication.instance.isNotDownloading(book.getBookId(), "DAISY", format.getFileType())
                                    ) {
                                        status += isbn + "下載中" + collectionStr + "\n";
                                    }
                                } else if (isbn.contains("電子書")) {
                                    // Ebook state comes from the local record for this user and
                                    // book rather than from the checkers, so session must be
                                    // non-null.
                                    BookRecord recordToRead = new EbookDao().findBook(session.getUserId(), book.getBookId());
                                    if (recordToRead != null && recordToRead.getDownloadStatus() == BookRecord.DownloadStatus.COMPLETED) {
                                        // A completed download is further marked returned or
                                        // expired by its read state before it counts as
                                        // downloaded.
                                        if (recordToRead.getReadState() == BookRecord.ReadState.RETURNED) {
                                            status += isbn + "已歸還" + collectionStr + "\n";
                                        } else if (recordToRead.getReadState() == BookRecord.ReadState.EXPIRED) {
                                            status += isbn + "已過期" + collectionStr + "\n";
                                        } else {
                                            status += isbn + "已下載" + collectionStr + "\n";
                                        }
                                    } else if (recordToRead != null && recordToRead.getDownloadStatus() == BookRecord.DownloadStatus.DOWNLOADING) {
                                        status += isbn + "下載中" + collectionStr + "\n";
                                    }
                                }
                            }
                        }
                    }
                }
                book.setShelfMark(status.trim());
            }
        }
        // Notifies once after all marks are set, rather than once for each book.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
	
	/**
	 * 取出所有該頁面會用到的參數資料與設定這些資料的顯示
	 */
	public final void initFromArguments() {
		// The default title matches the SearchBook branch of buildSearchUrl unless subtituteTitle
		// overrides it.
		title = "查詢結果";
		// 取得當前app登入狀態
		session = Session.getInstance();
		sessionLoggedIn = (session != null && session.getUserId() != null);

		if (bundle.containsKey("subtituteTitle")) {
			title = bundle.getString("subtituteTitle");
		}

		if (bundle.containsKey("isFromRoot")) {
			fromRoot = bundle.getBoolean("isFromRoot", false);
		}

		// Obtain query string from URL scheme.
		if (bundle.containsKey("urlSchemeQuery")) {
			urlQuery = bundle.getString("urlSchemeQuery");
			nowPage = 1;
			pageSize = bundle.getInt("pageSize", getResources().getInteger(R.integer.lp_default_page_size));
		}

		setTitleFromBundle(bundle);
		ebookChecker = new BookStore();
		audioChecker = new AudioDownloadChecker();

		// The passed list is shown directly, but only if the session has a patron book list;
		// otherwise a toast is shown and the method returns before the filter button, query views
		// and download listener are set up.
		if (bundle.containsKey("mapObject")) {
			books = (ArrayList<Book>) bundle.getSerializable("mapObject");
			Objects.toString(books);
			if (session.getPatronRecord() == null || session.getPatronRecord().getBookList() == null) {
				Toast.makeText(this, "沒有資料", Toast.LENGTH_SHORT).show();
				return;
			}
			setupList(books);

		} else if (bundle.containsKey("searchBookUrl")) {
			if (bundle.containsKey("oriQueryStr")) {
				originalQuery = bundle.getString("oriQueryStr");
			}
			if (bundle.containsKey("searchKeywordParams")) {
				searchParams = bundle.getString("searchKeywordParams");
			}

			// Paging from the extras is used only when both keys are present.
			if (bundle.containsKey("nowPage") && bundle.containsKey("pageSize")) {
				nowPage = bundle.getInt("nowPage", 0);
				pageSize = bundle.getInt("pageSize", getResources().getInteger(R.integer.lp_default_page_size));
			}
			final String findBookURL = buildSearchUrl();
			final LoadBookTask loadTask = new LoadBookTask(context, findBookURL);
			loadTask.addListener(new TaskCallback() {
				
				@Override
				public void onComplete() {
					BookPage bookPage = loadTask.getBookInfo();
					if (bookPage != null && bookPage.getBooks() != null) {
						// The page number and size returned by the server replace the local values
						// so scroll paging continues from them.
						nowPage = bookPage.getPageNumber();
						pageSize = bookPage.getPageSize();
						books = bookPage.getBooks();
						setupList(books);
					}
				}
			});
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		setupFilterButton();
		setupQueryViews();
		// Uses equals, not contains, so only exact titles turn off the home-up button.
		if (title.equals(getString(R.string.btn_new_books)) || title.equals(getString(R.string.btn_popular_resource))) {
			setHomeUpEnabled(false);
		} else {
			setHomeUpEnabled(true);
		}

        if (!TextUtils.isEmpty(urlQuery)) {
            filterButton.setVisibility(View.GONE);
        } else {
            filterButton.setVisibility(View.VISIBLE);
        }

		// 初始化佇列設定
		((NtlApplication) getApplication()).resetQueue(title);

		// 註冊下載狀態改變監聽器
		NtlApplication.instance.registerDownloadListener(downloadStateListener);
	}
	
	/**
	 * Matches are case-sensitive substrings of the title and always filter the full books list,
	 * not an earlier result; no matches shows an empty list.
	 */
	public final void filterByKeyword(String keyword) {
		if (adapter == null || books == null || books.size() == 0) {
			return;
		}
		filteredBooks.clear();
		for (int i = 0; i < books.size(); i++) {
			String titleStr = books.get(i).getTitle();
			if (!TextUtils.isEmpty(titleStr) && titleStr.contains(keyword)) {
				filteredBooks.add(books.get(i));
			}
		}
		refreshBookList(filteredBooks);
	}
	
	public final void setupFilterButton() {
		// Filters are cleared each time this runs, so the page starts without filters; a title
		// with no matching case sends an empty function name.
		FilterStore.clearFilters();
		String functionName = "";
		filterButton = (ImageView) findViewById(R.id.btn_filter);

		if (title.contains("查詢結果")) {
			functionName = "SearchBook";
		} else if (title.contains("個人書架")) {
			functionName = "Bookshelf";
		} else if (title.contains(getString(R.string.btn_new_books))) {
			functionName = "NewBooksList";
		} else if (title.contains(getString(R.string.btn_topics))) {
			functionName = "BookListInClass";
		} else if (title.contains(getString(R.string.btn_book_collections))) {
			functionName = "BooksInCollection";
		} else if (title.contains(getString(R.string.btn_resources))) {
			functionName = "VIResoucesV2";
		} else if (title.contains(getString(R.string.btn_popular_resource))) {
			functionName = "topresource";
		}
		
		final String finalFunctionName = functionName;
		filterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Marked so that onRestart reloads after the filter screen closes.
				filterPending = true;
				Bundle filterExtras = new Bundle();
				filterExtras.putString("functionName", finalFunctionName);

				Intent intent = new Intent();
				intent.putExtras(filterExtras);
				intent.setClass(SearchBookListItemPage.this, QueryFilterActivity.class);
				startActivity(intent);
			}
		});
	}
	
	public final void setupQueryViews() {
		queryEditText = (EditText) findViewById(R.id.edit_query);
		queryEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on key-down and the keyword button do the same thing: non-empty text
				// filters the list, and empty text restores the full list.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					if (!TextUtils.isEmpty(queryEditText.getText())) {
						filterByKeyword(queryEditText.getText().toString());
					} else {
						refreshBookList(books);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
                    hideKeyboard(queryEditText);
					return true;
				}
				return false;
			}
		});
		
		keywordButton = (ImageView) findViewById(R.id.btn_keyword_query);
		keywordButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(queryEditText.getText())) {
					filterByKeyword(queryEditText.getText().toString());
				} else {
					refreshBookList(books);
				}
				hideKeyboard(queryEditText);
			}
		});
	}
}
