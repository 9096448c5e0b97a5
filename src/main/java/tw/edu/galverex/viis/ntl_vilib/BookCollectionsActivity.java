/*
 * Lists book collections fetched by CollectionListTask and shows one collection's details on a
 * second page in the same activity. The list view and the scrollable content page are toggled so
 * only one is visible at a time. Clicking a row fills the content page from that Account item and
 * stores its token in collectionId, which the book-list button uses to open
 * SearchBookListItemPage. The back key and the up button both return from the content page to the
 * list before leaving the activity.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.download.Account;
import app.task.CollectionListTask;
import app.task.TaskCallback;

import java.util.ArrayList;
import java.util.List;

public class BookCollectionsActivity extends BaseDrawerActivity {
    /**
     * The task result replaces this list wholesale; the adapter reads the field directly, so it
     * must be notified after each reassignment.
     */
    private List<Account> collections =  new ArrayList<Account>();
    /**
     * Holds "0" until a row is clicked, then the clicked item's token; onMainBookListBtnClick
     * sends it as the collection id.
     */
    private String collectionId = "0";

    private ListView collectionListView;
    private CollectionAdapter collectionAdapter;

    private ScrollView contentPage;
    private TextView titleView;
    private TextView contentView;

    private void showListPage() {
        contentPage.setVisibility(View.GONE);
        collectionListView.setVisibility(View.VISIBLE);
        collectionListView.bringToFront();
    }

    private void setUpListView() {
        collectionListView = (ListView) findViewById(R.id.bookCollectionListView);
        collectionAdapter = new CollectionAdapter(BookCollectionsActivity.this);
        collectionListView.setAdapter(collectionAdapter);
        collectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The up arrow is shown only while the content page is visible and is hidden again
                // whenever the list is restored.
                setHomeUpEnabled(true);

                Account target = (Account) collectionAdapter.getItem(i);
                collectionId = target.getToken();
                titleView.setText(target.getName());

                // The item's email field is rendered as HTML, so markup in it is shown formatted
                // rather than as raw text.
                contentView.setText(Html.fromHtml(target.getEmail()));

                showContentPage();
            }
        });
    }

    private void bindContentViews() {
        contentPage = (ScrollView) findViewById(R.id.bookCollectionContentPage);
        titleView = (TextView) findViewById(R.id.bookCollectionTitle);
        contentView = (TextView) findViewById(R.id.bookCollectionContent);
    }

    private void showContentPage() {
        collectionListView.setVisibility(View.GONE);
        contentPage.setVisibility(View.VISIBLE);
        contentPage.bringToFront();
    }

    @Override
    public void onBackPressed() {
        // The open end drawer is closed first, then the content page falls back to the list, and
        // only the list page leaves the activity.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END)) {
            closeDrawer();
        } else {
            if (contentPage.getVisibility() == View.VISIBLE) {
                setHomeUpEnabled(false);
                showListPage();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_collections_activity);
        initViews();
        setToolbarTitle(getString(R.string.btn_book_collections));
        ((NtlApplication)getApplication()).resetQueue(getString(R.string.btn_book_collections));

        // The views and adapter are set up before the task starts, because onComplete calls
        // notifyDataSetChanged on collectionAdapter.
        bindContentViews();
        setUpListView();

        final CollectionListTask task = new CollectionListTask(BookCollectionsActivity.this);
        task.addListener(new TaskCallback() {
            @Override
            public void onComplete() {
                collections = task.getCollections();
                collectionAdapter.notifyDataSetChanged();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    public void onMainBookListBtnClick(View view) {
        // Builds the BooksInCollection.asp URL from collectionId and passes it with a substitute
        // title under the "searchBookUrl" and "subtituteTitle" keys.
        String request = LibraryNavigator.getBaseUrl() + "/api/BooksInCollection.asp" + "?id=" + collectionId;

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("searchBookUrl", request);
        bundle.putString("subtituteTitle", getString(R.string.btn_book_collections));
        intent.putExtras(bundle);
        intent.setClass(BookCollectionsActivity.this, SearchBookListItemPage.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up mirrors the back handling for the content page, and the home icon opens the drawer
        // here instead of going to HomeActivity.
        switch (id) {
            case android.R.id.home:
                if (contentPage.getVisibility() == View.VISIBLE) {
                    setHomeUpEnabled(false);
                    showListPage();
                } else {
                    finish();
                }
                break;
            case R.id.home_icon:
                openDrawer();
                break;
        }

        return false;
    }

    private class CollectionAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public CollectionAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null task result is shown as an empty list rather than failing.
            return (collections == null) ? 0 : collections.size();
        }

        @Override
        public Object getItem(int i) {
            return (collections == null) ? null : collections.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates a row only when no recycled view is offered, and caches its title view in a
            // ViewHolder tag to skip repeated lookups.
            ViewHolder viewHolder;

            if (view == null) {
                view = inflater.inflate(R.layout.book_collections_list_item, null);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)view.getTag();
            }

            Account c = (Account) getItem(i);
            // Rows are numbered from 1, so position 0 shows "1. " followed by the name.
            viewHolder.titleView.setText((i + 1) + ". " + c.getName());

            return view;
        }

        private class ViewHolder {
            private TextView titleView;

            public ViewHolder(View view) {
                titleView = (TextView)view.findViewById(R.id.title);
            }
        }
    }
}
