/*
 * Static helpers that the library screens call to open activities with prefilled intent extras, to
 * add or remove books on the server bookshelf or on a local external-library shelf, and to convert
 * format names between API, internal and display forms. Server addresses come from fields set once
 * at class initialization, and getBaseUrl picks the production or test base. Shared mutable state
 * lives in static fields: bookRecords, mailDelegates and shelfStatusByBook. The two shelf-status
 * readers check shelfStatusByBook before the patron record. Login state comes from the Session
 * singleton through isLoggedIn, which the server bookshelf branches check before starting a task.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import app.download.Book;
import app.download.KeyValue;
import app.download.SectionGroup;
import app.download.Session;
import app.download.TransferItem;

import app.reader2.BookLoader;

import app.library.ExternalResourceDao;

import app.task.AddToBookshelfTask;
import app.task.BookshelfSyncTask;
import app.task.RemoveFromBookshelfTask;
import app.task.TaskCallback;
import app.task.UrlBuilder;

import data.ExhibitionCat;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tw.edu.galverex.viis.ntl_vilib.collection.ExhibitionCatActivity;

import util.VisiDRMHelper;

/**
 * LibraryNavigator — 圖書館模組的靜態共用類別。
 *
 * <p>提供開啟各頁面、書架管理、伺服器 API 網址、閱讀偏好設定鍵值
 * 與網路狀態判斷等功能，所有成員均為靜態方法或靜態欄位。</p>
 *
 * @see NtlApplication
 */
public class LibraryNavigator {
    /**
     * Each entry is a map holding the receiver under "delegate" and its type string under
     * "mailType". The list stays null until the first addMailDelegate call, so readers must check
     * for null.
     */
    public static ArrayList<Map<String, Object>> mailDelegates;
    public static VisiDRMHelper drmHelper;
    /**
     * Null until addBookRecord first runs, so getBookRecords can return null.
     */
    public static List<TransferItem> bookRecords;
    // true 使用正式環境，false 使用測試環境
    public static boolean useProductionServer = true;
    public static String cachedName, cachedSession;
    /** Production (正式) base URL; the system property ntl.baseUrl points it elsewhere (tests, local start) */
    public static String productionBaseUrl = System.getProperty("ntl.baseUrl", "https://portal.library.example");
    /** Test (測試) base URL */
    public static String testBaseUrl = "http://test.library.example";
	/**
	 * Keys into the "status" SharedPreferences. openResourceCategory reads
	 * PREF_ITEM_COUNT_IN_ONE_PAGE as a string holding an integer, with "20" as the default.
	 */
	public static final String PREF_ITEM_COUNT_IN_ONE_PAGE = "itemCountInOnePage";
	public static final String PREF_SEC_OF_FORWARD = "secOfForward";
	public static final String PREF_SENTENCE_OF_FORWARD = "sentenceOfForward";
	public static final String PREF_INDEX_OF_HOMEPAGE = "indexOfHomepage";
	public static final String PREF_FIRST_LOGIN = "firstLogin";
	public static final String PREF_READ_MODE = "readMode";
	public static final String PREF_READ_LAYOUT_TYPE = "readLayoutType";
	public static final String PREF_HIGHLIGHT_COLOR = "highlightColor";
    public static final String PREF_SAVE_SEARCH_FILTER = "saveSearchFilter";
	public static List<SectionGroup> pendingItems;
    public static List<KeyValue> cachedBooks;
	/**
	 * Starts as an empty list rather than null, so callers can iterate it without a null check.
	 */
	public static List<ExhibitionCat.Exhibition> exhibitions = new ArrayList<ExhibitionCat.Exhibition>();
    public static String detectPageUrl = "https://s3.ap-southeast-1.amazonaws.com/detect.library.example/detect.html";
	/**
	 * Static initializers run in textual order, so the base URL fields above are already assigned
	 * when these buildUrl calls run. Each call gets its own fresh StringBuilder.
	 */
	public static String resourceApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/VIResoucesV2.asp");
	public static String resourceDetailApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/VIResouces.asp?ResourceID=");
	public static String mediaFilesApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/MediaFiles.asp?bookID=");
	public static String bookDetailApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/BookDetail.asp?bookID=");
	public static String historyApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/History.asp?");
	public static String newBooksApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/NewBooksList.asp");
	public static String newspaperApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/Newspaper.asp");
	public static String newspaperListApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/NewspaperList.asp");
	public static String newspaperDetailApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/NewspaperDetail.asp");
	public static String queryFiltersApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/QueryFilters.asp?v=2");
    public static String podcastApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/podcast.asp?");
    public static String podcastDetailApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/podcastdetail.asp?");
    public static String registrationDetailApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/ntlwebpacWs/registrationDetail");
    public static String activityApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/ntlwebpacWs/getActivity");
    public static String activityDetailApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/ntlwebpacWs/getActivityDetail");
    public static String questionnaireApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/ntlwebpacWs/getQuestionnaire");
    public static String questionnaireDetailApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/ntlwebpacWs/getQuestionnaireDetail");
    public static String noticeApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/ntladminWs/getNotice?id=");
	public static String collectionsListApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/collectionslistv2");
	public static String booksInCollectionApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/BooksInCollection.asp?v=2");
	public static String resourcesV3Api = UrlBuilder.buildUrl(new StringBuilder(), "/api/viresoucesv3");
    public static String resourcesListApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/viresouceslist?");
    public static String listFilterApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/ListFilter.asp?Function=");
    public static String topResourceApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/topresource?");
    public static String loginPath = UrlBuilder.buildUrl(new StringBuilder(), "/appLogin");
    public static String setNewsHitsApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/SetNewsHits.asp?");
    public static String setNewsFileHitsApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/SetNewsFileHits.asp?");
    public static String registerReaderUrl = UrlBuilder.buildUrl(new StringBuilder(), "/api/ntlwebpacWs/registCoReader");
    public static String forgetPasswordPath = UrlBuilder.buildUrl(new StringBuilder(), "/forgetpassword?isApp=Y");
    public static String qaPath = UrlBuilder.buildUrl(new StringBuilder(), "/qa?isApp=Y");
    public static String helpPath = UrlBuilder.buildUrl(new StringBuilder(), "/help?isApp=Y");
    public static String assistiveDevicePath = UrlBuilder.buildUrl(new StringBuilder(), "/assistive_device?isApp=Y");
    public static String registerAnnexApi = UrlBuilder.buildUrl(new StringBuilder(), "/api/ntlwebpacWs/regannex");
    /**
     * These three values are kept as a bare path or host and are not passed through UrlBuilder, so
     * whoever uses them must supply the scheme and base.
     */
    public static String bookRecommendPath = "/bookrecommend";
    public static String subjectSuggestionPath = "/bookrecommend/subjectsuggestion";
    public static String bslHost = "recommend.service.example";
	/**
	 * Locally known shelf state per book id. toggleBookOnShelf writes it after a successful server
	 * add or remove and after local external-shelf changes. When a key is present, it overrides
	 * the patron record in toggleBookOnShelf and shelfButtonLabel.
	 */
	public static Map<String, Boolean> shelfStatusByBook = new HashMap<String, Boolean>();
    /**
     * Resets the application queue under the new-books title, then opens the shared list page on
     * newBooksApi. needLogin is passed as the String "true", not a boolean, so the receiving page
     * must read it as a String extra.
     */
    public static void openNewBooks(Context context) {
        NtlApplication.getInstance().resetQueue(context.getString(R.string.btn_new_books));
		Intent i = new Intent();
		i.putExtra("needLogin", "true");
		i.putExtra("searchBookUrl", newBooksApi);
		i.putExtra("subtituteTitle",context.getString(R.string.btn_new_books));
		i.setClass(context, SearchBookListItemPage.class);
		context.startActivity(i);
	}
    public static void openNewsCategory(Context context) {
		Intent i = new Intent();
		i.putExtra("needLogin", "true");
		i.setClass(context, NewsCategoryActivity.class);
		context.startActivity(i);
	}
    public static void openNewsContent(Context context, String contentId) {
		Intent i = new Intent();
		i.putExtra("ContentId", contentId);
		i.putExtra("isFromRoot", true);
		i.setClass(context, NewsContentPage.class);
		context.startActivity(i);
	}

    /**
     * The newsName extra is added only for a non-empty name, so a null or empty name starts the
     * page with no extra at all.
     */
    public static void openNewspaper(Context context, String newspaperName) {
        Intent i = new Intent();
        if (!TextUtils.isEmpty(newspaperName))
            i.putExtra("newsName", newspaperName);
        i.setClass(context, Newspaper.class);
        context.startActivity(i);
    }
    /**
     * The channel id travels under the "position" key, not under a key named for the channel.
     */
    public static void openOnlineRadio(Context context, int channelId) {
		Intent i = new Intent();
		i.putExtra("position", channelId);
		i.setClass(context, OnlineRadioActivity.class);
		context.startActivity(i);
	}
    public static void openOperateDescription(Context context) {
        Intent i = new Intent(context, OperateDescriptionActivity.class);
        context.startActivity(i);
    }
    public static void openPersonal(Context context) {
		Intent i = new Intent();
		i.putExtra("needLogin", "true");
		i.setClass(context, Personal.class);
		context.startActivity(i);
	}
    /**
     * Opens the shared list page on topResourceApi with the fixed query htx_startdate=m, page 1,
     * and the page size from the lp_default_page_size integer resource.
     */
    public static void openPopularResources(Context context) {
        NtlApplication.getInstance().resetQueue(context.getString(R.string.btn_popular_resource));
        Intent i = new Intent();
        i.putExtra("needLogin", "true");
        i.putExtra("searchBookUrl", topResourceApi);
        i.putExtra("oriQueryStr", "htx_startdate=m");
        i.putExtra("subtituteTitle", context.getString(R.string.btn_popular_resource));
        i.putExtra("nowPage", 1);
        i.putExtra("pageSize", context.getResources().getInteger(R.integer.lp_default_page_size));
        i.setClass(context, SearchBookListItemPage.class);
        context.startActivity(i);
    }
    public static void openQuestionAnswer(Context context) {
        Intent i = new Intent(context, QuestionAnswerActivity.class);
        context.startActivity(i);
    }
    public static void openQuestionnaireContent(Context context, String id) {
		Intent i = new Intent();
		i.putExtra("isFromRoot", true);
		i.putExtra("id", id);
		i.setClass(context, QuestionnaireContentActivity.class);
		context.startActivity(i);
	}
    public static void openQuestionnaireList(Context context) {
        Intent i = new Intent(context, QuestionnaireListActivity.class);
        context.startActivity(i);
    }
    public static void openRadioList(Context context) {
		Intent i = new Intent();
		i.setClass(context, RadioListItemActivity.class);
		context.startActivity(i);
	}
    public static void openRegisterEventContent(Context context, String activityId) {
		Intent i = new Intent();
		i.putExtra("isFromRoot",true);
		i.putExtra("activityId",activityId);
		i.setClass(context, RegisterEventContentActivity.class);
		context.startActivity(i);	
	}
    public static void openRegisterEventList(Context context) {
        Intent i = new Intent(context, RegisterEventListActivity.class);
        context.startActivity(i);
    }
    public static void openSearchBook(Context context) {
		Intent i = new Intent();
		i.putExtra("needLogin", "true");
		i.setClass(context, SearchBook.class);
		context.startActivity(i);
	}
    public static void openBookContent(Context context, String bookId) {
		Intent i = new Intent();
		i.putExtra("bookId", bookId);
		i.putExtra("isFromRoot",true);
		i.setClass(context, SearchBookContentPage.class);
		context.startActivity(i);
	}

    /**
     * The search URL is built from getBaseUrl at call time, so unlike the prebuilt API fields it
     * follows the current useProductionServer value. The query is passed unchanged under
     * urlSchemeQuery.
     */
    public static void openUrlSchemeSearch(Context context, String query) {
		Intent i = new Intent();
		i.putExtra("needLogin", "true");
        i.putExtra("searchBookUrl", getBaseUrl() + "/API/SearchBook.asp?");
		i.putExtra("urlSchemeQuery", query);
		i.putExtra("isFromRoot", true);
		i.setClass(context, SearchBookListItemPage.class);
		context.startActivity(i);
	}
    public static void openResourceCategoryList(Context context) {
		Intent i = new Intent();
		i.putExtra("needLogin", "true");
		i.setClass(context, ResourceCategoryPage.class);
		context.startActivity(i);
	}
    /**
     * URL-encodes the category before building the query: for example "a b" becomes "a+b", giving
     * oriQueryStr "htx_category=a+b", which is sent together with resourcesListApi.
     */
    public static void openResourceCategory(Context context, String categoryName) {
        try {
            categoryName = URLEncoder.encode(categoryName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String searchBookUrl = resourcesListApi;
        String oriQueryStr = "htx_category=" + categoryName;
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("searchBookUrl", searchBookUrl);
        bundle.putString("oriQueryStr", oriQueryStr);
        bundle.putString("subtituteTitle", context.getString(R.string.btn_resources));
        bundle.putInt("nowPage", 1);
        bundle.putBoolean("isFromRoot", true);
        SharedPreferences prefs_settings = context.getSharedPreferences("status", Context.MODE_PRIVATE);
        // The page size is stored as a string, defaulting to "20". A non-numeric stored value
        // makes parseInt throw NumberFormatException before the page starts.
        bundle.putInt("pageSize", Integer.parseInt(prefs_settings.getString(PREF_ITEM_COUNT_IN_ONE_PAGE, "20")));
        intent.putExtras(bundle);
        intent.setClass(context, SearchBookListItemPage.class);
        context.startActivity(intent);
    }
    /**
     * Creates the list on first use. Duplicate records are not filtered.
     */
    public static void addBookRecord(TransferItem record) {
		if(bookRecords == null)bookRecords = new ArrayList<TransferItem>();
		bookRecords.add(record);
	}
    /**
     * Returns early if the receiver, compared with equals, is already registered under any type. A
     * receiver therefore keeps its first mailType, and registering it again with another type does
     * nothing.
     */
    public static void addMailDelegate(Personal.PackageListReceiver mailDelegate, String mailType) {
		if(mailDelegates == null) mailDelegates = new ArrayList<Map<String, Object>>();
		
		int len = mailDelegates.size();
		for(int i = 0; i < len; i++) {
			Object tmp = mailDelegates.get(i).get("delegate");
			if(tmp.equals(mailDelegate)) return;
		}
		
		Map<String, Object> newDelegate = new HashMap<String, Object>();
		newDelegate.put("delegate", mailDelegate);
		newDelegate.put("mailType", mailType);
		mailDelegates.add(newDelegate);
	}
    /**
     * Adds the book when it is neither in the external DAO nor counted as on the shelf, and
     * removes it otherwise. The owner text picks the store: any of three fixed substrings means
     * the server bookshelf, which needs login; any other non-empty owner means the local
     * ExternalResourceDao; an empty owner only shows a toast.
     */
    public static void toggleBookOnShelf(Context context, String bookId, String owner, Book bookInfo) {
        ExternalResourceDao externalDao = new ExternalResourceDao();
        boolean isExternalResource = externalDao.exists(bookId);
        boolean isOnBookshelf = (LibraryNavigator.isLoggedIn() && Session.getInstance().getPatronRecord() != null && Session.getInstance()
                .getPatronRecord().containsBook(bookId));
        // Prefer the locally recorded shelf status
        if (shelfStatusByBook.containsKey(bookId)) {
            // Overrides the patron record. For example, after a successful add, a key set to true
            // counts the book as on the shelf before the patron record changes. A logged-out user
            // always gets false here.
            isOnBookshelf = LibraryNavigator.isLoggedIn() && Boolean.TRUE.equals(shelfStatusByBook.get(bookId));
        }
        if (!isExternalResource && !isOnBookshelf) {
            if (!TextUtils.isEmpty(owner)) {
                // These three substrings route the book to the server bookshelf task. Any other
                // non-empty owner falls through to the local external shelf.
                if (owner.contains("國立臺灣圖書館") || owner.contains("本館")
                        || owner.contains("本館、其他典藏地")) {
                    if (LibraryNavigator.isLoggedIn()) {
                        final Context ctx = context;
                        final String fBookId = bookId;
                        // The task runs on the thread pool. Its callback compares getResult with
                        // "success" to choose between the two toasts.
                        AddToBookshelfTask task = new AddToBookshelfTask(context, bookId, "BookAndMP3");
                        task.addListener(new TaskCallback() {
                            @Override
                            public void onComplete() {
                                if ("success".equals(task.getResult())) {
                                    // Records true so that shelfButtonLabel flips at once, then
                                    // starts a BookshelfSyncTask on the thread pool.
                                    LibraryNavigator.shelfStatusByBook.put(fBookId, true);
                                    (new BookshelfSyncTask(ctx)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                    Toast.makeText(ctx, "本書加入書架", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(ctx, "加入書架失敗", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    } else {
                        Toast.makeText(context, "請先登入本館帳號", Toast.LENGTH_LONG).show();
                    }
                } else if (externalDao.exists(bookId)) {
                    Toast.makeText(context, "此書過去已經加入外館書架", Toast.LENGTH_LONG).show();
                } else {
                    // The external shelf changes locally, with no login or network call. The
                    // status is set to true so that the label switches to the remove text.
                    LibraryNavigator.shelfStatusByBook.put(bookId, true);
                    externalDao.insert(bookInfo);
                    Toast.makeText(context, "本書加入外館書架", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, "未知的圖書館無法加入書架", Toast.LENGTH_LONG).show();
            }
        } else if (!TextUtils.isEmpty(owner)) {
            if (owner.contains("國立臺灣圖書館") || owner.contains("本館")
                    || owner.contains("本館、其他典藏地")) {
                if (LibraryNavigator.isLoggedIn()) {
                    final Context ctx = context;
                    final String fBookId = bookId;
                    RemoveFromBookshelfTask task = new RemoveFromBookshelfTask(context, bookId, "BookAndMP3");
                    task.addListener(new TaskCallback() {
                        @Override
                        public void onComplete() {
                            if ("success".equals(task.getResult())) {
                                LibraryNavigator.shelfStatusByBook.put(fBookId, false);
                                (new BookshelfSyncTask(ctx)).execute(new Void[0]);
                                Toast.makeText(ctx, "本書從我的書架中移除", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(ctx, "移除書架失敗", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                } else {
                    Toast.makeText(context, "請先登入本館帳號", Toast.LENGTH_LONG).show();
                }
            } else if (externalDao.deleteByBookId(bookId)) {
                LibraryNavigator.shelfStatusByBook.put(bookId, false);
                Toast.makeText(context, "本書從外館書架中移除", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "外館無此書架", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, "未知的圖書館無法從我的書架中移除", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 書櫃操作，附帶完成 callback 讓呼叫端更新 UI。
     *
     * @param context  Activity context
     * @param bookId   圖書 ID
     * @param callback 操作完成後的回呼
     */
    public static void toggleBookOnShelfWithCallback(final Context context,
                                                     final String bookId,
                                                     final ShelfCallback callback) {
        // 判斷目前是否在書架上
        boolean isOnBookshelf = isLoggedIn()
                && Session.getInstance().getPatronRecord() != null
                && Session.getInstance().getPatronRecord().containsBook(bookId);

        // Unlike toggleBookOnShelf, this method decides only from the patron record. It reads
        // neither shelfStatusByBook nor the external DAO, and never writes shelfStatusByBook.
        if (isOnBookshelf) {
            // 已在書架 → 移除
            if (isLoggedIn()) {
                final RemoveFromBookshelfTask task = new RemoveFromBookshelfTask(context, bookId, "BookAndMP3");
                if (task.getStatus() == AsyncTask.Status.FINISHED) return;
                task.addListener(new TaskCallback() {
                    @Override
                    public void onComplete() {
                        if ("success".equals(task.getResult())) {
                            new BookshelfSyncTask(context).execute(new Void[0]);
                            Toast.makeText(context, "本書從我的書架中移除", Toast.LENGTH_LONG).show();
                            // The callback is optional and receives the task outcome as true or
                            // false. It is never called when the user is not logged in, because
                            // only a toast is shown then.
                            if (callback != null) callback.onBookRemoved(true);
                        } else {
                            Toast.makeText(context, "移除書架失敗", Toast.LENGTH_LONG).show();
                            if (callback != null) callback.onBookRemoved(false);
                        }
                    }
                });
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                Toast.makeText(context, "請先登入本館帳號", Toast.LENGTH_LONG).show();
            }
        } else {
            // 不在書架 → 加入
            if (isLoggedIn()) {
                AddToBookshelfTask task = new AddToBookshelfTask(context, bookId, "BookAndMP3");
                task.addListener(new TaskCallback() {
                    @Override
                    public void onComplete() {
                        if ("success".equals(task.getResult())) {
                            new BookshelfSyncTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            Toast.makeText(context, "本書加入書架", Toast.LENGTH_LONG).show();
                            if (callback != null) callback.onBookAdded(true);
                        } else {
                            Toast.makeText(context, "加入書架失敗", Toast.LENGTH_LONG).show();
                            if (callback != null) callback.onBookAdded(false);
                        }
                    }
                });
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                Toast.makeText(context, "請先登入本館帳號", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 依目前書是否在書架上，取得書架按鈕的文字。
     *
     * @param bookId 圖書 ID
     * @return "加入我的書架" 或 "從我的書架中移除"
     */
    public static String shelfButtonLabel(String bookId) {
        // Uses the same decision as toggleBookOnShelf, so the label matches the action that method
        // would take. For example, a book stored in the external DAO shows the remove text even
        // for a logged-out user.
        ExternalResourceDao externalDao = new ExternalResourceDao();
        boolean isExternalResource = externalDao.exists(bookId);
        boolean isOnBookshelf = (isLoggedIn() && Session.getInstance().getPatronRecord() != null
                && Session.getInstance().getPatronRecord().containsBook(bookId));
        if (shelfStatusByBook.containsKey(bookId)) {
            isOnBookshelf = isLoggedIn() && Boolean.TRUE.equals(shelfStatusByBook.get(bookId));
        }
        if (!isExternalResource && !isOnBookshelf) {
            return "加入我的書架";
        } else {
            return "從我的書架中移除";
        }
    }

    /**
     * 書架操作完成後的回呼介面。
     */
    public interface ShelfCallback {
        /** 加入書架完成。 @param success true = 成功，false = 失敗 */
        void onBookAdded(boolean success);
        /** 從書架移除完成。 @param success true = 成功，false = 失敗 */
        void onBookRemoved(boolean success);
    }
    /**
     * Returns the first record whose name, file name, MIME type and URL equal subjectId, fileId,
     * catalogId and remoteAddress. The arguments are dereferenced, so a null argument throws
     * NullPointerException when the list is not empty.
     */
    public static TransferItem findBookRecord(String subjectId, String fileId, String catalogId, String remoteAddress) {
		if(bookRecords == null || bookRecords.size() <= 0) return null;
		
		for(int i = 0 ; i < bookRecords.size(); i++) {
			final TransferItem record = bookRecords.get(i);
			if(subjectId.equals(record.getName())
					&& fileId.equals(record.getFileName())
					&& catalogId.equals(record.getMimeType())
					&& remoteAddress.equals(record.getUrl())) {
				return record;
			}
		}
		
		return null;
	}
    public static String downloadCompletedText(String contentName) {
		return "已下載完成-" + contentName;
	}
    public static VisiDRMHelper getDrmHelper() {
		if(drmHelper == null) {
			drmHelper = new VisiDRMHelper();
		}
		return drmHelper;
	}
    public static List<TransferItem> getBookRecords() {
		return bookRecords;
	}
    /**
     * Builds a new list on each call, in registration order, and returns it empty when nothing
     * matches or nothing is registered. Stored mailType values are dereferenced, so they must be
     * non-null.
     */
    public static ArrayList<Personal.PackageListReceiver> getDelegatesByMailType(String mailType) {
		ArrayList<Personal.PackageListReceiver> result = new ArrayList<Personal.PackageListReceiver>();
		
		if(mailDelegates != null) {
			int len = mailDelegates.size();
			for(int i = 0; i < len; i++) {
				String tmpMailType = (String)mailDelegates.get(i).get("mailType");
				if(tmpMailType.equals(mailType)) result.add((Personal.PackageListReceiver)mailDelegates.get(i).get("delegate"));
			}
		}
		
		return result;
	}
    /**
     * Each line checks the trimmed lower-case key on its own. A key equals at most one literal, so
     * at most one line replaces the result. For example, " EBrailleBook " gives key "ebraillebook"
     * and returns "edot". An unknown "PDF" is returned unchanged, with its original case and
     * spaces.
     */
    public static String toInternalFormatName(String formatNameFromApi) {
		String key = formatNameFromApi.toLowerCase().trim();
		String result = formatNameFromApi;
		result = key.equals("mp3") ? "mp3" : result;
		result = key.equals("daisy") ? "DAISY" : result;
		result = key.equals("ebook") ? "ebook" : result;
		result = key.equals("ebraillebook") ? "edot" : result;
		result = key.equals("viresources") ? "resourcelisten" : result;
		return result;
	}
    /**
     * Uses exact, case-sensitive matches on internal names. Any other value, including "DAISY", is
     * returned unchanged.
     */
    public static String formatDisplayName(String formatName) {
		formatName = formatName.equals("mp3") ? "有聲書(MP3)" : formatName;
		formatName = formatName.equals("edot") ? "電子點字書" : formatName;
		formatName = formatName.equals("ebook") ? "電子書" : formatName;
		formatName = formatName.equals("resourcelisten") ? "視障資源檔案" : formatName;
		return formatName;
	}
    /**
     * Converts toward the API spelling: "ebook" returns "EBook" and " mp3" returns "MP3". Unknown
     * names are returned untrimmed.
     */
    public static String formatApiName(String formatName) {
		String key = formatName.toLowerCase().trim();
		String result = formatName;
		result = key.equals("mp3") ? "MP3" : result;
		result = key.equals("daisy") ? "DAISY" : result;
		result = key.equals("ebook") ? "EBook" : result;
        result = key.equals("ebraillebook") ? "EBrailleBook" : result;
        result = key.equals("viresources") ? "viresources" : result;
        return result;
	}
    public static String getBaseUrl() {
        return useProductionServer ? productionBaseUrl : testBaseUrl;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityMgr = (ConnectivityManager)NtlApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, so the null check
        // comes first. Connected and available must both hold.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
    }
    public static boolean isLoggedIn() {
        return Session.getInstance() != null && Session.getInstance().getUserId() != null;
    }

    /**
     * Treats an EPUB as text when the manifest href for its first spine itemref contains none of
     * the substrings .pdf, .jpg or .jpeg. The method locates the OPF through BookLoader, parses it
     * with DOM, reads the idref and then finds the manifest item with that id.
     */
    public static boolean isTextEpub(String epubName) throws Exception {
        String epubPath = BookLoader.getOpfPath(epubName);
        // A015 is thrown before the try block, so it reaches the caller unchanged. Every failure
        // inside the try block is rethrown as A016.
        if(epubPath == null) throw new Exception("A015");

        try {
            //取得xml fileFactory
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            //拿到documentBuilder來解析xml
            DocumentBuilder db = dbf.newDocumentBuilder();
            //解析xml文件
            FileInputStream fis = new FileInputStream(new File(epubPath));
            Document doc;
            try {
                doc = db.parse(fis);
            } finally {
                // The finally block closes the stream even when parsing throws.
                fis.close();
            }
            //正規化文件內容
            doc.getDocumentElement().normalize();
            NodeList nList = doc.getElementsByTagName("spine");

            //先拿spine的第一個idRef
            String idRef = null;
            // The break only leaves the inner child loop. With several spine elements, the first
            // itemref of the last one that has any wins.
            for(int i = 0; i < nList.getLength(); i++) {
                Element e = (Element)nList.item(i);
                NodeList eList = e.getChildNodes();

                for(int j = 0; j < eList.getLength(); j++) {
                    Node nd = eList.item(j);

                    // Skips whitespace text nodes. Only element nodes carry attributes, so the
                    // null check also excludes comments.
                    if(nd.getNodeName() != null && !nd.getNodeName().equals("#text")
                            && nd.getAttributes() != null) {
                        if(nd.getNodeName().equals("itemref")) {
                            // An itemref without an idref attribute makes getNamedItem return
                            // null. The resulting NullPointerException is turned into A016.
                            idRef = nd.getAttributes().getNamedItem("idref").getNodeValue();
                            break;
                        }
                    }
                }
            }

            //取得manifest
            NodeList mList = doc.getElementsByTagName("manifest");

            //再拿對應的href
            String href = null;
            for(int i = 0; i < mList.getLength(); i++) {
                Element e = (Element)mList.item(i);
                NodeList eList = e.getChildNodes();

                for(int j = 0; j < eList.getLength(); j++) {
                    Node nd = eList.item(j);

                    if(nd.getNodeName() != null && !nd.getNodeName().equals("#text")
                            && nd.getAttributes() != null) {
                        if(nd.getNodeName().equals("item")) {
                            if(idRef != null && idRef.equals(nd.getAttributes().getNamedItem("id").getNodeValue())) {
                                href = nd.getAttributes().getNamedItem("href").getNodeValue();

                                break;
                            }
                        }
                    }
                }
            }

            // For example, href "images/p1.jpg" returns false and "text/ch1.xhtml" returns true.
            // When no manifest item matches, href stays null and the book is treated as text.
            return href != null ? (!href.contains(".pdf") && !href.contains(".jpg")
                    && !href.contains(".jpeg")) : true;
        }
        catch(Exception e) {
            throw new Exception("A016");
        }
    }
    public static void removeBookRecord(String subjectId, String fileId, String catalogId, String remoteAddress) {
		if(bookRecords == null || bookRecords.size() <= 0) return;
		
		for(int i = 0 ; i < bookRecords.size(); i++) {
			final TransferItem record = bookRecords.get(i);
			if(subjectId.equals(record.getName())
					&& fileId.equals(record.getFileName())
					&& catalogId.equals(record.getMimeType())
					&& remoteAddress.equals(record.getUrl())) {
				bookRecords.remove(record);
				// Removal shifts later elements left, so stepping the index back makes the next
				// pass test the element now in this slot. Consecutive matches are therefore all
				// removed.
				i--;
			}
		}
	}
	public static void removeMailDelegate(Personal.PackageListReceiver mailDelegate) {
		if(mailDelegates == null) return;
		
		int len = mailDelegates.size();
		// Walks backward and stops at the first match. addMailDelegate rejects duplicates, so at
		// most one entry exists for a receiver.
		for(int i = len - 1; i >= 0; i--) {
			Object tmp = mailDelegates.get(i).get("delegate");
			if(tmp.equals(mailDelegate)) {
				mailDelegates.remove(i);
				return;
			}
		}
	}
public static void openAbout(Context context) {
		Intent i = new Intent ();	
		// As in the other openers, needLogin is the String "true", not a boolean.
		i.putExtra("needLogin", "true");
		i.setClass(context, AboutActivity.class);
		context.startActivity(i);	
	}
public static void openAssistiveIntroduce(Context context) {
		Intent i = new Intent(context, AssistiveIntroduceActivity.class);
		context.startActivity(i);
		
	}
public static void openClassification(Context context) {
		Intent i = new Intent ();	
		i.putExtra("needLogin", "true");
		i.setClass(context, ClassificationActivity.class);
		context.startActivity(i);	
	}
public static void openTopicBookList(Context context, String listType, String groupName) {
	// listType and groupName are appended as given. The base comes from getBaseUrl at call time.
	String searchBookUrl = getBaseUrl() + "/API/BookListInClass.asp?List=" + listType + "&id=" + groupName;
	Intent intent = new Intent();
	Bundle bundle = new Bundle();
	bundle.putString("searchBookUrl", searchBookUrl);
	bundle.putInt("nowPage", 1);
	bundle.putInt("pageSize", context.getResources().getInteger(R.integer.lp_default_page_size));
		bundle.putString("subtituteTitle", context.getString(R.string.btn_topics));
	bundle.putBoolean("isFromRoot", true);
	intent.putExtras(bundle);
	intent.setClass(context, SearchBookListItemPage.class);
	context.startActivity(intent);
}
public static void openCollectionBooks(Context context, String collectionName, boolean isFromRoot) { 
	Intent i = new Intent();	
	// booksInCollectionApi already ends with "?v=2", so the id is joined with "&". The collection
	// name is appended unencoded, and isFromRoot comes from the caller instead of being fixed to
	// true.
	i.putExtra("searchBookUrl",
			booksInCollectionApi + "&id=" + collectionName);
		i.putExtra("subtituteTitle", context.getString(R.string.btn_book_collections));
	i.putExtra("isFromRoot", isFromRoot);
	i.setClass(context,SearchBookListItemPage.class);
	context.startActivity(i);
}
public static void openExhibitions(Context context) {
		Intent i = new Intent ();	
	i.putExtra("needLogin", "true");
	// Opens the exhibition category screen from the collection package, with the same String
	// needLogin extra.
	i.setClass(context, ExhibitionCatActivity.class);
		context.startActivity(i);		
	}

public static void openFeedback(Context context) {
	Intent i = new Intent(context, FeedbackActivity.class);
	context.startActivity(i);
}

}
