/*
 * Lists the online resources of one category and opens OnlineResourceContentPage for the tapped
 * item. Items either arrive in the intent under "mapObject" or are loaded by loadItems. In
 * category mode loadItems uses ResourceListTask; for the bookshelf title it uses
 * BookshelfSyncTask. resourceItems is the full list and filteredItems the keyword subset;
 * displayItems pushes either one into the adapter. The filter button opens QueryFilterActivity,
 * and onRestart reloads when FilterStore holds changed filters.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import androidx.annotation.Nullable;

import app.download.RecordList;
import app.download.Session;
import app.library.ResourceAdapter;
import app.library.FilterStore;
import app.task.BookshelfSyncTask;
import app.task.ResourceListTask;
import app.task.TaskCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OnlineResourceItemPage extends BaseDrawerActivity {

	/**
	 * Read from the "subtituteTitle" extra. It is both the toolbar title and the key that picks
	 * the loading mode.
	 */
	public String categoryTitle;
	public Session session;
	public ListView resourceListView;
	public ResourceAdapter adapter;

	/**
	 * The full list. An empty search restores it, and keyword search filters it.
	 */
	public List<Map<String, Object>> resourceItems;
	public BroadcastReceiver resourceDownloadReceiver;
	public ProgressDialog progressDialog;
	public ImageView filterButton;

	/**
	 * True selects the ResourceListTask loading path and the "VIResoucesV2" filter name.
	 */
	public boolean fromResourceClass;
	/**
	 * Reused across searches and cleared before each one.
	 */
	public List<Map<String, Object>> filteredItems = new ArrayList<>();
	/**
	 * Set when the filter screen is launched and cleared in every onRestart.
	 */
	public boolean returnedFromFilter;
	public EditText queryInput;
	public ImageView keywordQueryButton;
	public List<RecordList> fetchedResults;
	@Override
	public void finish() {
		super.finish();
		if (resourceDownloadReceiver != null) {
			unregisterReceiver(resourceDownloadReceiver);
			resourceDownloadReceiver = null;
		}
	}

	@Override
	public void onDestroy() {
		if (resourceDownloadReceiver != null) {
			unregisterReceiver(resourceDownloadReceiver);
			resourceDownloadReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * The argument is ignored; the keyboard is hidden using the focused view's window token, and
	 * nothing happens when no view has focus.
	 */
	public final void hideKeyboard( View view ){
		View focus = getCurrentFocus();
		if (focus != null) {
			InputMethodManager inputManager = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public final void registerDownloadReceiver() {
		if ( resourceDownloadReceiver == null) {
			resourceDownloadReceiver = new BroadcastReceiver()
			{
			    @Override
			    public void onReceive(Context context, Intent intent) {
			        intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			    }
			};
			IntentFilter filter = new IntentFilter( DownloadManager.ACTION_DOWNLOAD_COMPLETE );
			registerReceiver( resourceDownloadReceiver, filter);
		}
	}
	
	public final void displayItems(List<Map<String, Object>> results) {
		adapter.setItems( results );
		adapter.notifyDataSetChanged();
	}
	
	public final void loadItems() {
		if( resourceItems != null ) {
			// The list is cleared in place, so if the adapter holds this same list it empties
			// before the new results arrive.
			resourceItems.clear();
		}
		if (fromResourceClass) {
			ResourceListTask task = new ResourceListTask(OnlineResourceItemPage.this);
			task.setCategory(categoryTitle);
			task.addListener(new TaskCallback() {
				public void onComplete() {
					fetchedResults = task.getResources();
					if( fetchedResults != null && fetchedResults.size() != 0 ) {
						for (int i = 0; i < fetchedResults.size(); i++) {
							// Picks the record list whose name equals categoryTitle; if several
							// match, the last one wins, and if none match, resourceItems stays
							// cleared.
							if( categoryTitle.equals( fetchedResults.get( i ).getName() )  ) {
								resourceItems = fetchedResults.get( i ).getItems();
							}
						}
					}
					displayItems(resourceItems);
				}
			});
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else if( categoryTitle.contains( "我的線上資源")) {
			showProgressDialog( true );
			BookshelfSyncTask sync = new BookshelfSyncTask( this );
			// A newly created AsyncTask reports PENDING, so this condition holds for the task just
			// built.
			AsyncTask.Status status = sync.getStatus();
			if( status != AsyncTask.Status.FINISHED)  {
				sync.addListener(new TaskCallback() {
					public void onComplete() {
						// After the sync, the items come from the session patron record's book
						// list.
						resourceItems = ( ArrayList<Map<String, Object>> ) session.getPatronRecord().getBooks();
						displayItems( resourceItems);
						showProgressDialog( false);
					}				
				});
				sync.execute();
			}
		}
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// getExtras must be non-null, because keys are read from it directly.
		categoryTitle = extras.getString("subtituteTitle" );
		resourceItems = ( ArrayList<Map<String, Object>> ) extras.getSerializable( "mapObject");
		fromResourceClass = extras.getBoolean( "fromResourceClass", false);

		NtlApplication app = (NtlApplication) this.getApplication();
		app.resetQueue( categoryTitle);
		setContentView(R.layout.online_resource);
		initViews();
		setToolbarTitle( categoryTitle);

		session = Session.getInstance();

		// The adapter must exist before displayItems is called below.
		setupResultList();
		
		// The receiver is registered only when items were passed in. Without them, nothing is
		// loaded until a filter change triggers loadItems.
		if( resourceItems != null ) {
			displayItems( resourceItems );
			registerDownloadReceiver();
		}
		
		setupFilterButton();
		setupSearchInputs();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		// Reloads only after returning from the filter screen with dirty, non-empty filters.
		if( returnedFromFilter && FilterStore.dirty && FilterStore.filters != null
				 && FilterStore.filters.size() != 0 ) {
			loadItems();
		}
		returnedFromFilter = false;
	}

	/**
	 * Keeps items whose "title" contains the query as a case-sensitive substring; for example,
	 * "ab" matches "cabd" but not "AB". Nothing happens when the adapter or the list is missing or
	 * empty.
	 */
	public final void filterItems( String query ) {
		if( adapter != null && resourceItems != null && resourceItems.size() != 0 ) {
			filteredItems.clear();
			for( int i = 0 ; i < resourceItems.size(); i++ ) {
				String matchTitle = resourceItems.get( i ).get( "title" ).toString();
				if( !TextUtils.isEmpty( matchTitle ) && matchTitle.contains( query) ) {
					filteredItems.add( resourceItems.get(i) );
				}
			}
			displayItems( filteredItems );
		}
	}
	
	public final void setupFilterButton() {
		String functionName = "";
		// Filters are cleared on every setup, so each page starts unfiltered.
		FilterStore.clearFilters();
		if (fromResourceClass) {
			functionName = "VIResoucesV2";
		} else if( categoryTitle.contains( "我的線上資源")) {
			// The bookshelf case gets a button only for a logged-in user with a non-empty list;
			// otherwise it returns without wiring the click.
			if( Session.getInstance() != null && !TextUtils.isEmpty( session.getUserId()) ) {//已登入
				if(  resourceItems != null && resourceItems.size() != 0 ) {
					functionName = "Bookshelf";
				} else {
					return;
				}
			} else {
				return;
			}
		} 
		filterButton = ( ImageView ) findViewById(R.id.btn_filter );
		final String finalName = functionName;
		filterButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				// Set before launching, so that onRestart can tell the return came from the filter
				// screen.
				returnedFromFilter = true;
				Bundle bundle = new Bundle();
				bundle.putString( "functionName", finalName );
				Intent intent = new Intent();
				intent.putExtras( bundle );
				intent.setClass( OnlineResourceItemPage.this, QueryFilterActivity.class );
				startActivity( intent );
			}
		} );
	}

	public final void setupSearchInputs() {
		queryInput = ( EditText ) findViewById( R.id.edit_query );
		queryInput.setOnKeyListener( new View.OnKeyListener() {
			@Override
			public boolean onKey( View view, int keyCode, KeyEvent keyEvent ) {
				// Enter on key-down searches just like the query button does, and the key is
				// consumed.
				if( ( keyEvent.getAction() == KeyEvent.ACTION_DOWN )
					&& ( keyCode == KeyEvent.KEYCODE_ENTER )) {
					// if user pressed ENTER key, activate search
					if( !TextUtils.isEmpty( queryInput.getText() )) {
						filterItems( queryInput.getText().toString());
					} else {
						displayItems( resourceItems );
					}
					hideKeyboard( queryInput );
					return true;
				}
				// Other keys return false and keep their default handling.
				return false;
			}
		});
		
		keywordQueryButton = ( ImageView ) findViewById( R.id.btn_keyword_query );
		keywordQueryButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				if( !TextUtils.isEmpty( queryInput.getText() )) {
					filterItems( queryInput.getText().toString());
				} else {
					displayItems( resourceItems );
				}
				hideKeyboard( queryInput);
			}
		});
	}
	
	public final void setupResultList() {

		resourceListView = ( ListView ) findViewById( R.id.pageListView );
		// The adapter starts with no items; displayItems supplies them.
		adapter = new ResourceAdapter(OnlineResourceItemPage.this, null);
		resourceListView.setAdapter( adapter );
		resourceListView.setOnItemClickListener( new AdapterView.OnItemClickListener () {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Map< String, Object> book = adapter.getItem(pos);
				Bundle bundle = new Bundle();
				// The tapped item is passed as "resource", which the content page reads when it
				// gets no resourceId.
				bundle.putSerializable( "resource", (Serializable)book );	
				Intent intent = new Intent();
				intent.putExtras( bundle );
				intent.setClass( OnlineResourceItemPage.this, OnlineResourceContentPage.class );
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Showing creates a new indeterminate dialog; hiding dismisses the most recent one if it is
	 * still showing.
	 */
	public final void showProgressDialog( boolean isShow ) {
		if( isShow ) {
			progressDialog = ProgressDialog.show( OnlineResourceItemPage.this, "讀取書籍中", "請等待", true );
		} else {
			if( progressDialog.isShowing() ) {
				progressDialog.dismiss();
			}
		}
	}
}
