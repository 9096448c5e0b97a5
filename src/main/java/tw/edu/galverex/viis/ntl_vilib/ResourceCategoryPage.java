/*
 * Loads resource categories in the background, lists them, and opens OnlineResourceItemPage for
 * the category the user taps. onCreate starts ResourceListTask. On completion the task's
 * categories are stored and showCategories binds them through a CategoryAdapter. Each tap writes
 * the category's name and items into the bundle this activity was launched with, then forwards
 * that bundle. Keys from earlier taps therefore stay in it until the next tap overwrites them.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.task.ResourceListTask;
import app.task.TaskCallback;

import app.download.RecordList;

import app.library.CategoryAdapter;

import java.io.Serializable;
import java.util.List;

public class ResourceCategoryPage extends BaseDrawerActivity {

	public List<RecordList> categories;
	public Bundle extras;

	public final void showCategories() {
		final ListView listview = (ListView) findViewById(R.id.News_ListView);

		// With a null or empty list, no adapter or click listener is set, and the list stays
		// blank.
		if (categories != null && categories.size() != 0) {

			listview.setAdapter(new CategoryAdapter(this, categories));

			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String categoryName = categories.get(position).getName();
					// The same name is stored under both "CategoryName" and "subtituteTitle", so
					// the next screen can read either key.
					extras.putString("CategoryName", categoryName);
					// The cast requires getItems to return a Serializable object. Otherwise a
					// ClassCastException is thrown when the row is tapped.
					extras.putSerializable("mapObject", (Serializable) categories.get(position).getItems());
					extras.putString("subtituteTitle", categoryName);
					extras.putBoolean("fromResourceClass", true);
					Intent intent = new Intent();
					intent.putExtras(extras);
					intent.setClass(ResourceCategoryPage.this, OnlineResourceItemPage.class);
					startActivity(intent);
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_category);

		initViews();

		setToolbarTitle(getString(R.string.btn_resources));
		((NtlApplication) getApplication()).resetQueue(getString(R.string.btn_resources));

		// The click handler reuses this bundle, so this screen relies on being started with
		// extras.
		extras = this.getIntent().getExtras();

		final ResourceListTask task = new ResourceListTask(this);
		task.addListener(new TaskCallback() {
			@Override
			public void onComplete() {
				categories = task.getResources();
				ResourceCategoryPage.this.showCategories();
			}
		});
		// Runs on the shared thread pool, so it does not wait behind other AsyncTasks;
		// showCategories is called only after the task reports completion.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
