/*
 * Lists news items from either a keyword search or a single category, with a local title search
 * and a category filter picked in NewsQueryFilterActivity. onCreate and onNewIntent read
 * CategoryName, keyword and NEWS_ID from the intent and call loadNews. loadNews runs a
 * NewsListTask; on completion it fills newsItems and categories, then setupList builds the adapter
 * and rebinds the controls. The filter screen hands back its choices through FilterStore's static
 * fields, which onRestart applies after returning from it. A tapped row, or a NEWS_ID in the
 * intent, opens NewsContentPage with the current extras plus that ContentId.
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
import android.widget.Toast;

import app.library.SelectableFilterOption;
import app.library.NewsAdapter;
import app.library.NewsStore;
import app.library.FilterStore;
import app.task.NewsListTask;
import app.task.TaskCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewsListItemPage extends BaseDrawerActivity {

    // Data Control
    public List<Map<String, Object>> newsItems;
    /**
     * Rebuilt on every load and passed to the filter screen as a Serializable extra.
     */
    public List<SelectableFilterOption> categories;

    public NewsStore listCache;

    public String categoryName;
    public String keyword;

    public NewsAdapter newsAdapter;
    /**
     * A buffer that filterByTitle reuses and clears. The adapter keeps a reference to it after a
     * title search.
     */
    public List<Map<String, Object>> filteredItems = new ArrayList<>();

    // UI Widgets

    // News query widgets
    public ImageView queryButton;
    public EditText queryField;

    // News category filter widgets
    public ImageView filterButton;
    /**
     * Set when the filter screen is opened and cleared when a news item is opened. This way
     * onRestart applies a category filter only after coming back from the filter screen, not after
     * coming back from a news item.
     */
    public boolean filterApplied;
    /**
     * The most recently started load. Each callback compares itself with this field, so results
     * from a superseded task are thrown away.
     */
    public NewsListTask newsLoader;

    public Bundle extras;
    public String newsId;

    /**
     * Has two modes. With a non-empty keyword it searches and keeps every result. Otherwise it
     * loads everything and keeps only rows whose CategoryName equals categoryName. Either way,
     * setupList runs on completion.
     */
    public final void loadNews() {
        if (!TextUtils.isEmpty(keyword)) {
            // Search news with keyword query
            final NewsListTask task = new NewsListTask(this);
            newsLoader = task;
            newsLoader.addKeywordFilter(keyword);
            newsLoader.addListener(new TaskCallback() {
                @Override
                public void onComplete() {
                    // Example: a keyword search starts, then onNewIntent starts a category load.
                    // When the first task finishes, newsLoader points at the second, so the first
                    // callback returns without touching the list.
                    if (newsLoader != task) {
                        return;
                    }
                    // The field gets a fresh list here. The local variable below shadows it, which
                    // is why items are added through NewsListItemPage.this.categories.
                    categories = new ArrayList<>();

                    final List<Map<String, Object>> categories = task.getCategories();

                    for (int i = 0; i < categories.size(); i++) {

                        String categoryName = categories.get(i).get("CategoryName").toString();
                        SelectableFilterOption newCategory = new SelectableFilterOption();
                        newCategory.label = categoryName;

                        NewsListItemPage.this.categories.add(newCategory);
                    }
                    // In search mode every category the task reports becomes a filter option, and
                    // all returned items are listed.
                    newsItems = task.getNewsItems();
                    setupList();
                }
            });
            newsLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Load news items under a specific category
            final NewsListTask task = new NewsListTask(this);
            newsLoader = task;
            newsLoader.addListener(new TaskCallback() {
                @Override
                public void onComplete() {
                    if (newsLoader != task) {
                        return;
                    }
                    categories = new ArrayList<>();
                    final List<Map<String, Object>> categories = task.getCategories();
                    for (int i = 0; i < categories.size(); i++) {
                        final String itemCategory = categories.get(i).get("CategoryName").toString();
                        // An empty categoryName matches nothing, leaving both lists empty. Each
                        // matching category entry adds one option, so a category the task reports
                        // twice appears twice.
                        if (!TextUtils.isEmpty(categoryName)) {
                            if (categoryName.equals(itemCategory)) {
                                SelectableFilterOption newCategory = new SelectableFilterOption();
                                newCategory.label = categoryName;

                                NewsListItemPage.this.categories.add(newCategory);
                            }
                        }
                    }

                    newsItems = new ArrayList<>();
                    List<Map<String, Object>> items = task.getNewsItems();
                    for (int i = 0; i < items.size(); i++) {
                        // Example: with categoryName "A" and items in "A" and "B", only the "A"
                        // rows are kept. Every item must carry a non-null CategoryName.
                        final String itemCategory = items.get(i).get("CategoryName").toString();
                        if (!TextUtils.isEmpty(categoryName)) {
                            if (categoryName.equals(itemCategory)) {
                                newsItems.add(items.get(i));
                            }
                        }
                    }
                    setupList();
                    // Opening a requested item happens only in category mode, and only after the
                    // list exists.
                    if (!TextUtils.isEmpty(newsId)) {
                        openRequestedNewsItem();
                    }
                }
            });
            newsLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public final void openRequestedNewsItem() {
        openNewsContent(newsId);
    }

    /**
     * The parameter is not used; the keyboard is hidden using the window token of whatever view
     * currently has focus.
     */
    public final void hideKeyboard(View v) {

        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent must carry extras, or getString throws.
        extras = getIntent().getExtras();
        categoryName = extras.getString("CategoryName");
        keyword = extras.getString("keyword");
        newsId = extras.getString("NEWS_ID");

        String toolbarTitle;

        // The keyword takes precedence for the title. The same text is passed to resetQueue.
        if (TextUtils.isEmpty(keyword)) {
            toolbarTitle = categoryName;
        } else {
            toolbarTitle = keyword;
        }

        setContentView(R.layout.news_list);
        initViews();
        setToolbarTitle(toolbarTitle);
        ((NtlApplication) getApplication()).resetQueue(toolbarTitle);

        loadNews();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        extras = intent.getExtras();
        categoryName = extras.getString("CategoryName");
        keyword = extras.getString("keyword");
        newsId = extras.getString("NEWS_ID");

        // With a NEWS_ID, the item opens directly without reloading, so the list keeps its
        // previous contents.
        if (!TextUtils.isEmpty(newsId)) {
            openRequestedNewsItem();
        } else {
            loadNews();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // The filter is applied only when all three hold: this page opened the filter screen, the
        // filter screen marked FilterStore dirty, and it left a non-empty selection.
        if (filterApplied) {
            if (FilterStore.dirty) {
                if (FilterStore.pendingItems != null
                        && FilterStore.pendingItems.size() != 0) {
                    applyCategoryFilter();
                }
            }
        }
    }

    /**
     * Collects the labels of the selected options. It then keeps each item whose non-empty
     * CategoryName matches any label, ignoring case. break adds an item at most once even if
     * labels repeat. When nothing matches, the adapter is left as it was and no toast appears.
     * newsAdapter must already exist from setupList.
     */
    public final void applyCategoryFilter() {

        List<String> filterResult = new ArrayList<String>();
        for (int i = 0; i < FilterStore.pendingItems.size(); i++) {

            SelectableFilterOption option = FilterStore.pendingItems.get(i);
            if (option.selected) {
                filterResult.add(FilterStore.pendingItems.get(i).label);
            }
        }

        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        if (newsItems != null && newsItems.size() != 0) {
            for (int i = 0; i < newsItems.size(); i++) {

                for (int j = 0; j < filterResult.size(); j++) {

                    if ( newsItems.get(i).get("CategoryName") != null &&
                            ! TextUtils.isEmpty( newsItems.get(i).get("CategoryName").toString() ) ) {

                        if ( filterResult.get(j).equalsIgnoreCase(newsItems.get(i).get("CategoryName").toString())) {
                            result.add(newsItems.get(i));
                            break;

                        }
                    }
                }
            }
        }

        if (result.size() != 0) {
            newsAdapter.setNewsList(result);
            newsAdapter.notifyDataSetChanged();

            // The labels are quoted and joined with "、", with no separator after the last one. For
            // example, ["A","B"] becomes "A"、"B" with each label in double quotes.
            String categories = "";
            for (int i = 0; i < filterResult.size(); i++) {
                if (i == (filterResult.size() - 1)) {
                    categories += "\"" + filterResult.get(i) + "\"";
                } else {
                    categories += "\"" + filterResult.get(i) + "\"、";
                }
            }
            Toast.makeText(this, "已篩選" + categories + "類別", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * A case-sensitive substring match on Title, run against the full newsItems, so it replaces
     * any category filter. It does nothing before the adapter exists or when there are no items. A
     * search with no matches shows an empty list. Every item needs a non-null Title.
     */
    public final void filterByTitle(String query) {
        if (newsAdapter != null) {
            if (newsItems == null || newsItems.size() == 0)
                return;
            filteredItems.clear();
            for (int i = 0; i < newsItems.size(); i++) {
                String newsTitle = newsItems.get(i).get("Title").toString();
                if (!TextUtils.isEmpty(newsTitle)) {
                    if (newsTitle.contains(query)) {
                        filteredItems.add(newsItems.get(i));
                    }
                }
            }
            newsAdapter.setNewsList(filteredItems);
            newsAdapter.notifyDataSetChanged();
        }
    }

    public final void setupFilterButton() {

        // Runs on every setupList, so each completed load clears FilterStore's stored state.
        FilterStore.clearFilters();
        filterButton = (ImageView) findViewById(R.id.btn_filter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The option list is read at click time, so it reflects the latest completed load.
                filterApplied = true;
                Bundle bundle = new Bundle();

                // The cast holds because loadNews always assigns an ArrayList. SelectableFilterOption must
                // be Serializable for this extra.
                bundle.putSerializable("categoryNames", (ArrayList<SelectableFilterOption>) categories);

                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(NewsListItemPage.this, NewsQueryFilterActivity.class);
                startActivity(intent);
            }
        });
    }

    public final void setupQueryBox() {

        queryField = (EditText) findViewById(R.id.edit_query);
        queryField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down Enter event is acted on and consumed. An empty query restores
                // the full newsItems list.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (TextUtils.isEmpty(queryField.getText())) {
                        newsAdapter.setNewsList(newsItems);
                        newsAdapter.notifyDataSetChanged();
                    } else {
                        filterByTitle(queryField.getText().toString());
                    }
                    hideKeyboard(queryField);
                    return true;
                }

                return false;
            }
        });

        queryButton = (ImageView) findViewById(R.id.btn_keyword_query);
        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This mirrors the Enter handling above, so the button and the Enter key behave
                // the same way.
                if (TextUtils.isEmpty(queryField.getText())) {
                    newsAdapter.setNewsList(newsItems);
                    newsAdapter.notifyDataSetChanged();
                } else {
                    filterByTitle(queryField.getText().toString());
                }
                hideKeyboard(queryField);
            }
        });
    }

    /**
     * Runs after every load. It resets the filter state, rebinds the search controls and replaces
     * the adapter with one over the new newsItems.
     */
    public void setupList() {

        setupFilterButton();
        setupQueryBox();

        final ListView newsList = (ListView) findViewById(R.id.News_listView_item);

        newsAdapter = new NewsAdapter(NewsListItemPage.this, newsItems);
        newsList.setAdapter(newsAdapter);

        newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // position indexes the adapter's current list, which may be filtered, so the
                // tapped row maps to the right ContentId.
                openNewsContent(newsAdapter.getNewsList().get(position).get("ContentId").toString());
            }
        });
    }

    /**
     * Reuses the activity's own extras bundle and writes ContentId into it. CategoryName, keyword
     * and NEWS_ID therefore travel to NewsContentPage as well.
     */
    public final void openNewsContent(String contentId) {

        filterApplied = false;
        extras.putString("ContentId", contentId);

        Intent intent = new Intent();
        intent.putExtras(extras);
        intent.setClass(NewsListItemPage.this, NewsContentPage.class);
        startActivity(intent);
    }
}
