/*
 * Builds one combined list of the user's unreturned e-books and locally stored media, with a
 * single header row that shows the count. reloadItems gathers maps from the e-book store and five
 * local sources, sorts them and copies the result into originalItems. updateItems can later swap
 * in a filtered list while originalItems keeps the full one. Row positions are shifted by one for
 * the header: position 0 is the section, and position n shows items[n-1]. That item index is put
 * on the row's views as a tag for the shared click listener.
 */
package app.bookmenu;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.download.BookRecord;
import app.download.Session;

import annotation.db.EbookDao;

import app.library.AudioDownloadChecker;
import app.library.BookStore;
import app.library.ExternalCloudDao;
import app.library.ResourceListenDao;

import media.Mp4Storage;

import tw.edu.galverex.viis.ntl_vilib.R;

public class BookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each element is a Map keyed by strings such as "title", "MEDIA_TYPE" and "downloadTime", and
     * the helpers below cast elements without checking their type.
     */
    public List<Object> items;
    public static final int TYPE_SECTION = 1;      // Type value of book-section row.
    public static final int TYPE_BOOK = 3;         // Type value of book row.
    /**
     * Adapter position of the header row. reloadItems and updateItems both set it to 0, and the
     * position - 1 mapping in onBindViewHolder depends on that.
     */
    public int sectionPosition;                    // Position of book section.
    public Context context;
    /**
     * Number of adapter rows, kept at items.size() + 1 so the header is counted. An empty list
     * still produces one row.
     */
    public int itemCount;
    public View.OnClickListener clickListener;

    // 原始的 items 清單
    public List<Object> originalItems;

    public List<Object> getOriginalItems() {
        return originalItems;
    }

    public BookListAdapter(Context context, View.OnClickListener listener) {
        items = new ArrayList<>();
        originalItems = new ArrayList<>(); // 初始化原始清單
        this.context = context;
        this.clickListener = listener;

        reloadItems();
    }

    // 取得 items 中指定位置的項目
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the first item in current list order whose title contains the given text as a
     * substring, so a short fragment can match an earlier, longer title.
     */
    public Object findItemByTitle(String title) {
        for (Object item : items) {
            String bookTitle = getTitle(item);
            if (bookTitle.contains(title)) {
                return item; // 找到符合的項目，回傳
            }
        }
        return null; // 找不到就回傳 null
    }


    // 取得標題
    public final String getTitle(Object item) {
        Map<?, ?> map = (Map<?, ?>) item;
        return (String) map.get("title");
    }


    // 取得副標題
    public final String getSubtitle(Object item) {
        // Chooses the text by checking, in order, whether the map has an isExternalCloud key (its
        // value is ignored) and then whether MEDIA_TYPE is ebook. Anything else shows its
        // collection library text, which may be null.
        Map<?, ?> map = (Map<?, ?>) item;
        String mediaType = (String) map.get("MEDIA_TYPE");

        // 如果是外部雲端資源
        if (map.containsKey("isExternalCloud")) {
            String library = (String) map.get("collectionLibraryText");
            // An empty or missing library name leaves only the cloud-resource label. Otherwise the
            // name follows it after a full-width colon.
            return TextUtils.isEmpty(library)
                    ? "雲端資源"
                    : "雲端資源：" + library;
        }

        // 電子書
        if ("ebook".equals(mediaType)) {
            // status and downloadStatus are stored as numeric strings and parsed here, and
            // expireDate must be a Long holding epoch milliseconds.
            BookRecord.ReadState readState = BookRecord.ReadState.typeOfValue(
                    Integer.parseInt((String) map.get("status")));
            long expireDate = (Long) map.get("expireDate");

            // 已歸還
            if (readState == BookRecord.ReadState.RETURNED) {
                return "已歸還";
            }

            // 已到期
            if (readState == BookRecord.ReadState.EXPIRED) {
                return "已到期";
            }

            // 下載狀態
            BookRecord.DownloadStatus downloadStatus = BookRecord.DownloadStatus.statusOfValue(
                    Integer.parseInt((String) map.get("downloadStatus")));
            String downloadText = "";
            // Only the not-downloaded and completed states get their own labels. Every other
            // download state is shown as in progress.
            if (downloadStatus == BookRecord.DownloadStatus.UN_DOWNLOAD) {
                downloadText = "未下載";
            } else if (downloadStatus == BookRecord.DownloadStatus.COMPLETED) {
                downloadText = "已下載";
            } else {
                downloadText = "下載中";
            }

            // 到期日 + 下載狀態
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            // For a borrowed e-book that has not expired, the result is the due-date label, the
            // date as yyyy/MM/dd in the device time zone, a full-width comma and then the download
            // label.
            return "到期日：" + sdf.format(new Date(expireDate)) + "，" + downloadText;
        }

        // 其他一般資源
        return (String) map.get("collectionLibraryText");
    }


    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == sectionPosition) {
            return TYPE_SECTION;
        } else {
            return TYPE_BOOK;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == TYPE_SECTION) {
            viewHolder = createSectionViewHolder(parent);
        } else {
            viewHolder = createBookViewHolder(parent);
        }
        return viewHolder;
    }

    public final void bindSectionViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == sectionPosition) {
            // Show section for book list.
            SectionViewHolder sectionHolder = (SectionViewHolder) holder;
            sectionHolder.titleView.setText(context.getString(
                    R.string.lend_list_readable
            ));
            // The header counts items, so after updateItems it shows the size of the filtered
            // list, not of originalItems.
            sectionHolder.summaryView.setText(
                    String.valueOf(items.size())
            );
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (position == sectionPosition) {
            bindSectionViewHolder(holder, position);
        } else {
            // Subtracts one for the header row. With sectionPosition 0, adapter position 3 binds
            // items[2].
            int itemIndex = position - 1;
            Object item = items.get(itemIndex);
            String title = getTitle(item);
            String subtitle = getSubtitle(item);
            BookViewHolder bookHolder = (BookViewHolder) holder;
            bookHolder.titleView.setText(title); // 書名
            bookHolder.subtitleView.setText(subtitle); // 副標題
            bookHolder.subtitleView.setVisibility(View.VISIBLE);
            // Both the add button and the title carry the item index as a tag, so the shared
            // listener can find the row through getItem without knowing its adapter position.
            bookHolder.addButton.setTag(itemIndex);
            bookHolder.addButton.setOnClickListener(clickListener);
            bookHolder.titleView.setTag(itemIndex);
            bookHolder.titleView.setOnClickListener(clickListener);

        }
    }

    @NonNull
    public final RecyclerView.ViewHolder createSectionViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.lendlist_section, parent, false);
        return new SectionViewHolder(view);
    }

    @NonNull
    public final RecyclerView.ViewHolder createBookViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.lendlist_book_item,
                parent, false);
        return new BookViewHolder(view);
    }

    // Reload items without performing download.
    public void reloadItems() {
        items.clear();
        originalItems.clear(); // 同步清空原始清單
        String userId = Session.getInstance().getUserId();

        EbookDao bookDao = new EbookDao();
        sectionPosition = 0;
        // Unreturned e-books for the current session user are added first, then the five local
        // sources are appended. The sort below decides the final order.
        items.addAll(bookDao.getNotReturnedBookMaps(userId));

        // Local & external resources.
        ResourceListenDao resourceDao = new ResourceListenDao();
        AudioDownloadChecker audioDownloadChecker = new AudioDownloadChecker();
        BookStore bookStore = new BookStore();
        Mp4Storage mediaStorage = new Mp4Storage();
        ExternalCloudDao externalCloudDao = new ExternalCloudDao();
        List<Map<String, Object>> resourceListens = resourceDao.queryResourceListens();
        List<Map<String, Object>> audioDownloadMaps = audioDownloadChecker.getDownloadedItems();
        List<Map<String, Object>> booksFromStore = bookStore.getAllBooks();
        List<Map<String, Object>> mp4Files = mediaStorage.getAllItems();
        List<Map<String, Object>> externalEntries = externalCloudDao.getAllAsMaps();
        addItems(resourceListens);
        addItems(audioDownloadMaps);
        addItems(booksFromStore);
        addItems(mp4Files);
        addItems(externalEntries);

        // Sort by download time, media type and expire date.
        Collections.sort(items, new Comparator<Object>() {
            @SuppressWarnings("unchecked")
            @Override
            public int compare(Object o1, Object o2) {
                Map<String, Object> map1 = (Map<String, Object>) o1;
                Map<String, Object> map2 = (Map<String, Object>) o2;
                // Items with a downloadTime come before items without one, and among them the
                // newest time comes first, e.g. 200 before 100. Ties fall to MEDIA_TYPE in
                // ascending string order, so every map must carry that key. Remaining ties put
                // items with an expireDate first, earliest date first.
                int result = 0;
                if (map2.containsKey("downloadTime") && map1.containsKey("downloadTime")) {
                    result = ((Long) map2.get("downloadTime")).compareTo((Long) map1.get("downloadTime"));
                } else if (map2.containsKey("downloadTime") || map1.containsKey("downloadTime")) {
                    result = map1.containsKey("downloadTime") ? -1 : 1;
                }
                if (result == 0) {
                    result = ((String) map1.get("MEDIA_TYPE")).compareTo((String) map2.get("MEDIA_TYPE"));
                }
                if (result == 0 && map2.containsKey("expireDate") && map1.containsKey("expireDate")) {
                    result = ((Long) map1.get("expireDate")).compareTo((Long) map2.get("expireDate"));
                } else if (result == 0 && (map2.containsKey("expireDate") || map1.containsKey("expireDate"))) {
                    result = map1.containsKey("expireDate") ? -1 : 1;
                }
                return result;
            }
        });

        // 同步到原始清單
        originalItems.addAll(items);

        // originalItems is copied only after sorting, so both lists share one order. The extra row
        // counted here is the header.
        itemCount = items.size() + 1;
    }

    // Update the contents of an existing list
    public void updateItems(List<Object> newItems) {
        // An empty result keeps the current list and only shows a toast. A non-empty one replaces
        // the items reference itself, so a later reloadItems clears and refills the caller's list.
        // This method only swaps the data, so the caller refreshes the view afterwards.
        if (newItems.size() > 0) {
            sectionPosition = 0;
            items = newItems;
            itemCount = newItems.size() + 1;
        } else {
            // 找不到任何資料時跳出提醒
            Toast.makeText(
                    context,
                    "查無此資料，請重試",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /* Add given items to this Adapter's data set.
     */
    public final void addItems(List<Map<String, Object>> toBeAdded) {
        // Appends each map unchanged and in the given order. Entries that appear in more than one
        // source are all kept.
        for (Map<String, Object> bookMap: toBeAdded) {
            String bookId = (String) bookMap
                    .get("bookId");
            String holdId = (String) bookMap
                    .get("holdId");
            String bodyType = (String) bookMap
                    .get("MEDIA_TYPE");
            items.add(bookMap);
        }
    }

}
