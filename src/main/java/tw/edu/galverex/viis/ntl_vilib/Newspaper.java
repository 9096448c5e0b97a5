/*
 * Lets the user browse news in three levels in one list view: categories, then the sections of one
 * category, then the articles of one section. viewLevel records which level is shown.
 * showCategories, showNewsItems and showArticles each set viewLevel, swap in a new adapter and
 * install the click listener that loads or opens the next level. The lists newsCategories,
 * newsItems and newsArticles are shared state filled by async task callbacks, and back or
 * toolbar-up steps one level back using whatever those lists still hold. When the user isn't
 * logged in, loading waits for a successful login first.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;

import app.download.ItemTriple;
import app.download.Section;
import app.download.SectionGroup;
import app.download.Session;
import app.library.NewspaperArticleAdapter;
import app.library.NewsEntryAdapter;
import app.library.NewsItemAdapter;
import app.task.CategoryLoadTask;
import app.task.ItemListLoadTask;
import app.task.TaskCallback;

import java.util.ArrayList;
import java.util.List;

public class Newspaper extends BaseDrawerActivity {

    public EditText searchBox;
    public ImageView searchButton;
    public LinearLayout filterZone;
    public ListView listView;
    /**
     * Full category list from the last load; it is kept so that stepping back from level 1 can
     * redraw the categories.
     */
    public List<SectionGroup> newsCategories;
    /**
     * Sections of the chosen category; showNewsItems reads it on first entry and again when
     * returning from the articles.
     */
    public List<Section> newsItems;
    public ItemListLoadTask newsLoader;
    // 0: categories, 1: sections of a category, 2: articles of a section
    public int viewLevel = 0;
    /**
     * Title of the chosen category. It is restored on back from the article level, because picking
     * a section overwrites the toolbar without changing this field.
     */
    public String currentTitle;
    /**
     * Category title passed in the "newsName" extra; when it is set, the screen opens directly at
     * that category's sections.
     */
    public String newsName;
    /**
     * Unfiltered articles of the chosen section; search results are copied out of it, and an empty
     * query puts it back into the adapter.
     */
    public List<ItemTriple> newsArticles;
    public NewspaperArticleAdapter articleAdapter;
    /**
     * Reused buffer for filter results, cleared and refilled on each search; the adapter holds it
     * while a filter is active.
     */
    public List<ItemTriple> filteredArticles = new ArrayList<>();
    public Session newsSource;

    /**
     * Opens straight at level 1 for newsName. It loads every category and picks the first whose
     * title equals newsName exactly. If the load returns nothing or no title matches, the list is
     * left as it was. newsCategories is still stored, so back leads to the full category list.
     */
    public final void loadNewsItems() {
        currentTitle = newsName;
        setToolbarTitle(currentTitle);
        setHomeUpEnabled(true);
        newsLoader = new ItemListLoadTask(this);
        newsLoader.setCallback(new TaskCallback() {
            @Override
            public void onComplete() {
                newsCategories = newsLoader.getItems();
                if (newsCategories == null || newsCategories.size() == 0) {
                    return;
                }
                for (int i = 0; i < newsCategories.size(); i++) {
                    if (newsName.equals(newsCategories.get(i).getTitle())) {
                        newsItems = newsCategories.get(i).getSections();
                        showNewsItems();
                        break;
                    }
                }
            }
        });
        newsLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBackPressed() {
        // A drawer open at the end edge is closed first, so back never changes level while the
        // drawer is showing.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.END)) {
            closeDrawer();
        } else {
            // Level 1 returns to the categories and turns the up arrow off, because level 0 is the
            // top of this screen.
            if (viewLevel == 1) {
                setHomeUpEnabled(false);
                setToolbarTitle(getString(R.string.btn_network_news));
                showCategories();
            } else if (viewLevel == 2) {
                setToolbarTitle(currentTitle);
                showNewsItems();
                setFilterZoneVisible(false);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, findViewById and bindViews can find their
        // views.
        setContentView(R.layout.newspaper);
        initViews();
        setToolbarTitle(getString(R.string.btn_network_news));
        NtlApplication application = (NtlApplication) getApplication();
        application.resetQueue(getString(R.string.btn_network_news));
        // listView is assigned before any load starts, because every show method and task callback
        // uses it.
        listView = (ListView) findViewById(R.id.newspaperListView);
        bindViews();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            newsName = bundle.getString("newsName");
        }
        // With a category name the screen skips level 0, and without one it starts at the category
        // list; either way, a logged-out user sees the login prompt first.
        if (!TextUtils.isEmpty(newsName)) {
            if (loggedIn) {
                loadNewsItems();
            } else {
                loadWithNetworkCheck(true);
            }
        } else {
            if (loggedIn) {
                loadCategories();
            } else {
                loadWithNetworkCheck(false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        // newsName is replaced on each new intent, and set to null when the intent has no extras.
        newsName = bundle != null ? bundle.getString("newsName") : null;
        // Only an intent that names a category reloads the screen and closes an open drawer;
        // otherwise the current level stays as it is.
        if (!TextUtils.isEmpty(newsName)) {
            if (loggedIn) {
                loadNewsItems();
            } else {
                loadWithNetworkCheck(true);
            }
            if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.END)) {
                closeDrawer();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Toolbar up mirrors back, except that at level 0 it finishes the activity directly.
        if (id == android.R.id.home) {
            if (viewLevel == 1) {
                setHomeUpEnabled(false);
                setToolbarTitle(getString(R.string.btn_network_news));
                showCategories();
            } else if (viewLevel == 2) {
                setToolbarTitle(currentTitle);
                showNewsItems();
                setFilterZoneVisible(false);
            } else {
                finish();
            }
        } else if (id == R.id.home_icon) {
            openDrawer();
        }
        return false;
    }

    public final void setFilterZoneVisible(boolean show) {
        if (filterZone != null) {
            if (show) {
                filterZone.setVisibility(View.VISIBLE);
            } else {
                filterZone.setVisibility(View.GONE);
            }
        }
    }

    public final void hideKeyboard(View v) {
        // The keyboard is hidden using whichever view has focus, not the view passed in; when
        // nothing has focus, nothing happens.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Keeps articles whose code contains the query as a case-sensitive substring: query "A1" keeps
     * codes "A12" and "XA1" but not "a12". Articles with an empty code never match. With no
     * adapter or no articles it returns before touching the list, so the shown list stays
     * unchanged.
     */
    public final void filterArticles(String query) {
        if (articleAdapter == null) {
            return;
        }
        if (newsArticles == null || newsArticles.size() == 0) {
            return;
        }
        filteredArticles.clear();
        for (int i = 0; i < newsArticles.size(); ++i) {
            String itemCode = newsArticles.get(i).getCode();
            if (!TextUtils.isEmpty(itemCode) && itemCode.contains(query)) {
                filteredArticles.add(newsArticles.get(i));
            }
        }
        // The adapter is handed filteredArticles itself, so it shows the results of the latest
        // search.
        articleAdapter.setItems(filteredArticles);
        articleAdapter.notifyDataSetChanged();
    }

    public final void bindViews() {
        filterZone = (LinearLayout) findViewById(R.id.filter_zone);
        searchBox = (EditText) findViewById(R.id.edit_query);
        searchBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacting only on key down runs the search once per press, and returning true
                // consumes Enter.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // An empty box acts as a reset: the full article list goes back into the
                    // adapter.
                    if (!TextUtils.isEmpty(searchBox.getText())) {
                        filterArticles(searchBox.getText().toString());
                    } else {
                        articleAdapter.setItems(newsArticles);
                        articleAdapter.notifyDataSetChanged();
                    }
                    hideKeyboard(searchBox);
                    return true;
                }
                return false;
            }
        });
        searchButton = (ImageView) findViewById(R.id.btn_keyword_query);
        // The search button repeats the Enter-key logic: filter, or reset when the box is empty,
        // then hide the keyboard.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(searchBox.getText())) {
                    filterArticles(searchBox.getText().toString());
                } else {
                    articleAdapter.setItems(newsArticles);
                    articleAdapter.notifyDataSetChanged();
                }
                hideKeyboard(searchBox);
            }
        });
    }

    public final void showNewsItems() {
        // Level 1; clicking a section loads its articles asynchronously and then moves to level 2.
        viewLevel = 1;
        NewsItemAdapter adapter = new NewsItemAdapter(Newspaper.this, newsItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The toolbar shows the section's content, while the section's title is the code
                // for the article load. currentTitle is left alone so that back can restore the
                // category title.
                setToolbarTitle(newsItems.get(position).getContent());
                final String itemCode = newsItems.get(position).getTitle();
                final CategoryLoadTask categoryLoader = new CategoryLoadTask(Newspaper.this, itemCode);
                categoryLoader.setCallback(new TaskCallback() {
                    @Override
                    public void onComplete() {
                        newsArticles = categoryLoader.getCategories();
                        showArticles();
                    }
                });
                categoryLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Level 0; clicking a category records its title, enables the up arrow and shows that
     * category's sections.
     */
    public final void showCategories() {
        viewLevel = 0;
        NewsEntryAdapter adapter = new NewsEntryAdapter(Newspaper.this, newsCategories);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentTitle = newsCategories.get(position).getTitle();
                setToolbarTitle(currentTitle);
                setHomeUpEnabled(true);
                newsItems = newsCategories.get(position).getSections();
                showNewsItems();
            }
        });
    }

    public final void showArticles() {
        // Level 2; the filter zone appears, and the adapter starts with the full, unfiltered
        // article list.
        viewLevel = 2;
        setFilterZoneVisible(true);
        articleAdapter = new NewspaperArticleAdapter(Newspaper.this, newsArticles);
        listView.setAdapter(articleAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the adapter rather than from newsArticles, so with a
                // filter active the position maps into the filtered list.
                String itemName = ((ItemTriple) articleAdapter.getItem(position)).getName();
                Intent intent = new Intent();
                // The detail page reads the article's name back from the "titleId" extra.
                intent.putExtra("titleId", itemName);
                intent.setClass(Newspaper.this, NewspaperDetailPage.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Loads all categories and shows them at level 0 as returned.
     */
    public final void loadCategories() {
        newsLoader = new ItemListLoadTask(this);
        newsLoader.setCallback(new TaskCallback() {
            @Override
            public void onComplete() {
                newsCategories = newsLoader.getItems();
                showCategories();
            }
        });
        newsLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the login prompt and loads only after a successful login; loadItems chooses the direct
     * category view over the full list. A failed login loads nothing.
     */
    public final void loadWithNetworkCheck(final boolean loadItems) {
        showLogin(new LoginCallback() {
            @Override
            public void onLoginResult(boolean success) {
                if (success) {
                    if (loadItems) {
                        loadNewsItems();
                    } else {
                        loadCategories();
                    }
                }
            }
        });
    }
}
