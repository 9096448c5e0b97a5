/*
 * Browses a tree of subject categories and opens the book list for the one the user chooses. Level
 * 1 lists the classifications, which come from the intent extras or are fetched by
 * ClassificationTask. Picking one sets currentListId, moves to level 2 and loads that list's
 * Category tree with ClassificationListByIdTask. Each step deeper pushes the shown items onto
 * navigationStack and increments level. Back and Home pop the stack or return to the
 * classifications. A leaf category, or a parent the user chooses to browse directly, starts
 * SearchBookListItemPage with a URL built from the list id and the category id.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.download.Category;
import app.download.KeyValue;
import app.library.TopicAdapter;
import app.library.TopicListAdapter;
import app.task.ClassificationListByIdTask;
import app.task.ClassificationTask;
import app.task.TaskCallback;

import java.util.ArrayList;
import java.util.List;

public class ClassificationActivity extends BaseDrawerActivity {

    /**
     * Each entry's key is used as the list id and its value as the toolbar title.
     */
    private List<KeyValue> classifications;
    private TopicAdapter adapter;
    private ListView listView;
    private String currentTitle;
    private String currentListId;
    private List<Category> topics;
    private List<Category> currentItems;
    /**
     * Holds the item lists of the parent levels, with the top entry belonging to the level just
     * above the current one.
     */
    private List<List<Category>> navigationStack = new ArrayList<>();
    /**
     * Depth counter: 1 shows the classifications, 2 shows a list's top categories, and each level
     * above 2 is one subcategory deeper.
     */
    private int level = 1;

    @Override
    public void onBackPressed() {
        // An open drawer is closed first, so this press does not also navigate.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.END)) {
            closeDrawer();
        } else {
            if (level == 1) {
                super.onBackPressed();
            } else if (level == 2) {
                setHomeUpEnabled(false);
                setToolbarTitle(getString(R.string.btn_topics));
                showClassifications();
            } else {
                //上一層
                setToolbarTitle(currentTitle);
                // The toolbar shows the classification title at every depth. For example, at level
                // 3 with a stack holding only the top categories, this pop restores them, empties
                // the stack and sets level to 2.
                if (navigationStack != null && navigationStack.size() != 0) {
                    int lastIndex = navigationStack.size() - 1;
                    setCurrentItems(navigationStack.get(lastIndex));
                    navigationStack.remove(lastIndex);
                    --level;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_book);
        initViews();

        setToolbarTitle(getString(R.string.btn_topics));
        ((NtlApplication) getApplication()).resetQueue(getString(R.string.btn_topics));

        listView = findViewById(R.id.book_list_view);
        Bundle bundle = getIntent().getExtras();
        classifications = (List<KeyValue>) bundle.getSerializable("classificationList");
        // With no list in the extras, it is fetched over the network. Otherwise the list at
        // "position" is opened, and getInt gives 0 when that key is absent.
        if (classifications == null || classifications.size() == 0) {
            loadClassifications();
        } else {
            selectClassification(bundle.getInt("position"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        classifications = (List<KeyValue>) bundle.getSerializable("classificationList");
        int position = bundle.getInt("position");
        // Unlike onCreate, an intent without a list changes nothing here; no fetch is started.
        if (classifications != null && classifications.size() != 0) {
            selectClassification(position);
            if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.END)) {
                closeDrawer();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Mirrors onBackPressed, except that level 1 finishes the activity directly.
            case android.R.id.home:
                if (level == 1) {
                    finish();
                } else if (level == 2) {
                    setHomeUpEnabled(false);
                    setToolbarTitle(getString(R.string.btn_topics));
                    showClassifications();
                } else {
                    //上一層
                    setToolbarTitle(currentTitle);
                    if (navigationStack != null && navigationStack.size() != 0) {
                        int lastIndex = navigationStack.size() - 1;
                        setCurrentItems(navigationStack.get(lastIndex));
                        navigationStack.remove(lastIndex);
                        --level;
                    }
                }
                break;
            case R.id.home_icon:
                openDrawer();
                break;
            default:
                break;
        }
        return false;
    }

    private void openSubcategory(Category category) {
        // Only a null child list is refused; an empty list still pushes a level that shows no
        // rows.
        if (category.getChildren() != null) {
            // The current items are pushed before they are replaced, so that Back can restore
            // them.
            navigationStack.add(currentItems);
            ++level;
            ((NtlApplication) getApplication()).resetQueue(category.getName());
            setCurrentItems(category.getChildren());
        }
    }


    private void openBookList(Category category) {
        // For list id "A" and category id "7", this gives the base URL followed by
        // "/API/BookListInClass.asp?List=A&id=7".
        String url = LibraryNavigator.getBaseUrl() + "/API/BookListInClass.asp?List=" + currentListId + "&id=" + category.getId();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("searchBookUrl", url);
        bundle.putInt("nowPage", 1);
        bundle.putInt("pageSize", getResources().getInteger(R.integer.lp_default_page_size));
        // The title is the topics label, a hyphen, and the category name.
        bundle.putString("subtituteTitle", getString(R.string.btn_topics) + "-" + category.getName());
        ((NtlApplication) getApplication()).resetQueue(category.getName());
        intent.putExtras(bundle);
        intent.setClass(ClassificationActivity.this, SearchBookListItemPage.class);
        startActivity(intent);
    }

    private void loadTopics() {
        ClassificationListByIdTask task = new ClassificationListByIdTask(this, currentListId);
        task.setCallback(new TaskCallback() {
            @Override
            public void onComplete() {
                topics = task.getCategories();
                // The adapter is first created here, and setCurrentItems dereferences it. Every
                // other call to setCurrentItems is reached only after this callback has run at
                // least once.
                adapter = new TopicAdapter(ClassificationActivity.this);
                adapter.setType(currentListId);
                setCurrentItems(topics);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Reads currentItems rather than topics, so the position refers to the
                        // level on screen after drilling down.
                        final Category category = currentItems.get(position);
                        // The title changes before branching, so it already shows the category
                        // even if the dialog is dismissed.
                        setToolbarTitle(category.getName());
                        // A category with a real code (non-empty and not "0") and children lets
                        // the user choose between going deeper or browsing it directly. A category
                        // with no code or code "0" that has children always goes deeper. A
                        // category without children opens its book list in either case.
                        if (!TextUtils.isEmpty(category.getCode()) && !"0".equals(category.getCode())) {
                            if (category.getChildren() == null || category.getChildren().size() == 0) {
                                openBookList(category);
                            } else {
                                new AlertDialog.Builder(ClassificationActivity.this).setTitle("分類瀏覽操作").setMessage("您是否要直接瀏覽此分類？").
                                        setNegativeButton("下一細項分類", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                openSubcategory(category);
                                            }
                                        }).setPositiveButton("直接瀏覽", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openBookList(category);
                                    }
                                }).show();

                            }
                        } else {
                            if (category.getChildren() == null || category.getChildren().size() == 0) {
                                openBookList(category);
                            } else {
                                openSubcategory(category);
                            }
                        }
                    }
                });
            }

        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private void loadClassifications() {
        ClassificationTask task = new ClassificationTask(this);
        task.setCallback(new TaskCallback() {
            @Override
            public void onComplete() {
                classifications = task.getClassifications();
                // A null result leaves the list untouched and shows nothing.
                if (classifications != null) {
                    showClassifications();
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private void showClassifications() {
        // Only level is reset here; navigationStack is left as it is.
        level = 1;
        TopicListAdapter adapter = new TopicListAdapter(this, classifications);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentTitle = classifications.get(position).getValue();
                setToolbarTitle(currentTitle);
                setHomeUpEnabled(true);
                currentListId = classifications.get(position).getKey();
                // Going from level 1 to level 2, with the topics loaded asynchronously for the new
                // currentListId.
                ++level;
                loadTopics();
            }
        });
    }

    private void setCurrentItems(List<Category> topics) {
        currentItems = topics;
        adapter.setTopics(topics);
        adapter.notifyDataSetChanged();
    }

    private void selectClassification(int position) {
        // Used when entering from outside, so level is set straight to 2. The position must be
        // within the list or get() throws.
        currentListId = classifications.get(position).getKey();
        currentTitle = classifications.get(position).getValue();
        setToolbarTitle(currentTitle);
        setHomeUpEnabled(true);
        level = 2;
        loadTopics();
    }

}
