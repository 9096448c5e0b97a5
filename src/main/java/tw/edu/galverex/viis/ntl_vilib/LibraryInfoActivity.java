/*
 * Shows a fixed three-entry menu for finding books, new books and topics, and starts the matching
 * screen when an entry is tapped. onCreate sets the layout before initFeatures runs, because the
 * list view is looked up from that layout.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.library.ItemListAdapter;

import data.EntryItem;
import data.Item;

import java.util.ArrayList;
import java.util.List;

public class LibraryInfoActivity extends BaseDrawerActivity {
	public ListView featureListView;
	public ItemListAdapter featureAdapter;
	public String title;
	public List<Item> items = new ArrayList<Item>();

	/**
	 * Appends to items, so a second call would duplicate the entries; positions 0, 1 and 2 follow
	 * the order of these adds, and the click handler depends on that order.
	 */
	public final void initFeatures() {
		// Find Books.
		items.add(new EntryItem(getString(R.string.btn_find_books), null));
		// new Books.
		items.add(new EntryItem(getString(R.string.btn_new_books), null));
		// Topics
		items.add(new EntryItem(getString(R.string.btn_topics), null));

		this.featureAdapter = new ItemListAdapter(this, items);
		this.featureListView = (ListView) findViewById(R.id.feature_listview);
		this.featureListView.setAdapter(this.featureAdapter);

		this.featureListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Bundle data = new Bundle();
				// Every target receives needLogin as the string "true", not a boolean.
				data.putString("needLogin", "true");
				Intent intent = new Intent();

				// go to SearchBook page
				if (position == 0) {
					intent.putExtras(data);
					intent.setClass(LibraryInfoActivity.this, SearchBook.class);
					LibraryInfoActivity.this.startActivity(intent);
				}
				// go to new Books
				else if (position == 1) {
					// Only the new books entry passes a search URL and a title, reusing the shared
					// book result list screen.
					data.putString("searchBookUrl", LibraryNavigator.newBooksApi);
					data.putString("subtituteTitle", getString(R.string.btn_new_books));
					intent.putExtras(data);
					intent.setClass(LibraryInfoActivity.this, SearchBookListItemPage.class);
					LibraryInfoActivity.this.startActivity(intent);
				}
				// go to Topics
				else if (position == 2) {
					intent.putExtras(data);
					intent.setClass(LibraryInfoActivity.this, ClassificationActivity.class);
					LibraryInfoActivity.this.startActivity(intent);
				}
			}

		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = getString(R.string.btn_library_info);
		setContentView(R.layout.activity_library_info);
		initViews();
		setToolbarTitle(title);
		((NtlApplication) getApplication()).resetQueue(title);

		// Initial all the features.
		initFeatures();

	}
}
