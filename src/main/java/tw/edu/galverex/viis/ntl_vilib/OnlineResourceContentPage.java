/*
 * Shows the detail page for one online resource and lets the user collect it, share it, and
 * download or listen to it. The resource arrives in one of two ways: it is fetched by the
 * "resourceId" extra through ResourceListTask, or it comes as a serialized map under "resource".
 * Either path sets resourceMap, resourceId and title before setupViews runs. setupViews then fills
 * the text, wires the share, QR, collection and listen buttons, and registers a download-complete
 * receiver. Collection state lives in the Session patron record, and local download state lives in
 * resourceStore. The receiver is unregistered by finish or onDestroy, whichever runs first.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.Gson;

import app.download.RecordList;
import app.download.Session;
import app.download.TransferItem;
import app.library.ResourceDownloader;
import app.library.ResourceListenDao;
import app.task.AddToBookshelfTask;
import app.task.RemoveFromBookshelfTask;
import app.task.ResourceListTask;
import app.task.TaskCallback;
import app.task.UpdateCheckTask;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 線上資源內容頁，提供收藏 icon 顯示內容。
 */
public class OnlineResourceContentPage extends BaseDrawerActivity {

	/**
	 * Its drawable and content description track whether resourceId is in the patron record.
	 */
	public ImageView collectionIcon;

	public LinearLayout detailContainer;
	public TextView titleView, summaryView;
	public TextView mediaTypeView;

	/**
	 * Both are set in onCreate before setupViews, and every click handler reads them later.
	 */
	public String resourceId,  title;
	/**
	 * Null means not registered. The register method and both teardown methods use that null
	 * check, so the receiver is registered at most once and unregistered at most once.
	 */
	public BroadcastReceiver resourceDownloadReceiver;
	public ImageView qrcodeIcon;
	/**
	 * hasResourceListen on this store decides between the listen label and the download label.
	 */
	public ResourceListenDao resourceStore;
	public ImageView shareIcon;

	/**
	 * Keys such as "title", "type", "Links", "Links2", "Description", "Speaker" and "Date" drive
	 * the page. This same map object is handed to addBook and to the chapter list page.
	 */
	public Map<String, Object> resourceMap;
	public String pageTitle;
	/**
	 * Only the first item of the first record list is used.
	 */
	public List<RecordList> resourceList;
	@Override
	public void finish() {
		super.finish();
		// Nulling the field after unregistering makes onDestroy skip the unregister when it runs
		// afterwards.
		if (resourceDownloadReceiver != null) {
			unregisterReceiver(resourceDownloadReceiver);
			resourceDownloadReceiver = null;
		}
	}

	@Override
	public void onDestroy() {
		// Mirrors finish, so either order of the two calls unregisters exactly once.
		if (resourceDownloadReceiver != null) {
			unregisterReceiver(resourceDownloadReceiver);
			resourceDownloadReceiver = null;
		}
		super.onDestroy();
	}

	public final void setupCollectionButton() {

		boolean isCollected = false;
		// The resource counts as collected only when a user is logged in, a patron record exists,
		// and that record contains resourceId.
		if ( ( (isUserLoggedIn() && Session.getInstance().getPatronRecord()!=null) && Session.getInstance().getPatronRecord().containsBook(resourceId))) {
			isCollected = true;
		}

		if (isCollected) {
			updateCollectionIcon(true);
			// This description is immediate; updateCollectionIcon replaces it 5 seconds later.
			collectionIcon.setContentDescription("從我的收藏中移除");
		} else {
			updateCollectionIcon(false);
			collectionIcon.setContentDescription("加入我的收藏");
		}
		
		collectionIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Membership is recomputed on every click rather than reusing the value above, so
				// after a toggle the next click does the opposite action.
				boolean isCollected = isUserLoggedIn() && Session.getInstance().getPatronRecord() != null && Session.getInstance().getPatronRecord().containsBook(resourceId);
				// When no user is logged in, the click does nothing.
				if(isUserLoggedIn()) {
					if(isCollected) {
						RemoveFromBookshelfTask task = new RemoveFromBookshelfTask(OnlineResourceContentPage.this, resourceId, "VIResources");
						task.addListener( new TaskCallback() {
							public void onComplete() {
								// The local record and icon change only when the task result is
								// exactly "success"; otherwise nothing changes.
								if ("success".equals(task.getResult())) {
									Session.getInstance().getPatronRecord().removeBook(resourceId);
									updateCollectionIcon(false);
								}
							}
						});
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					} else {
						AddToBookshelfTask task = new AddToBookshelfTask(OnlineResourceContentPage.this, resourceId, "VIResources");
						task.addListener( new TaskCallback() {
							public void onComplete() {
								if ("success".equals(task.getResult())) {
									// Adding stores the whole resourceMap, whereas removing uses
									// only the id.
									Session.getInstance().getPatronRecord().addBook(resourceMap);
									updateCollectionIcon(true);
								}
							}
						});
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					}
				}
			}
		});		
	} // end of setupCollectionButton


	/**
	 * Builds a row holding one black TextView whose text is label followed by value, with a 10dp
	 * left margin and a 10dp bottom margin converted to pixels through the display metrics.
	 */
	public final LinearLayout createInfoRow( String label, String actualValue) {
		LinearLayout outerRow = new LinearLayout(this);
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, 
			LinearLayout.LayoutParams.WRAP_CONTENT);
		linearParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
			getResources().getDisplayMetrics()), 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
			getResources().getDisplayMetrics())); 
		TextView tv = new TextView(this);
		tv.setLayoutParams(linearParams);
		tv.setText(label + actualValue);
		tv.setTextColor(Color.BLACK);
		tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);

		outerRow.addView(tv);
		return outerRow;
	}

	public final void registerDownloadReceiver() {
		if ( resourceDownloadReceiver == null) {
			resourceDownloadReceiver = new BroadcastReceiver()
			{
			    @Override
			    public void onReceive(Context context, Intent intent) {
			        String action = intent.getAction();
			        if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
			        {
			        	// The extra defaults to 0 when it is missing.
			        	long downloadId = intent.getLongExtra( DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			        	// The application maps the download id to JSON text, which is parsed into
			        	// a TransferItem.
			        	String rawjson = NtlApplication.getInstance().getBookId( downloadId );
			        	Gson gson = new Gson();
			        	TransferItem item = gson.fromJson( rawjson, TransferItem.class);
			        	String itemBookId = item.getName();
						// The button is refreshed only when the item name contains resourceId and
						// the application reports a pending "resourcelisten" download for it.
						if (itemBookId.contains( resourceId) && NtlApplication.instance.isDownloadPending( item.getName(), "resourcelisten", "" )) {
			        		updateListenButton();
			        	}
			        }
			    }
			};
			IntentFilter filter = new IntentFilter( DownloadManager.ACTION_DOWNLOAD_COMPLETE );
			registerReceiver( resourceDownloadReceiver, filter);
		}
	}

	public boolean isUserLoggedIn() {
		// A user counts as logged in when a session exists and its user id is non-null.
		return Session.getInstance()!=null && Session.getInstance().getUserId() != null;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageTitle = "資源詳目頁";
		NtlApplication app = (NtlApplication) this.getApplication();
		app.resetQueue( pageTitle );
		setContentView(R.layout.online_resource_content_page);
		initViews();
		setToolbarTitle( pageTitle);
		detailContainer = (LinearLayout) findViewById( R.id.book_detail_container);
		titleView = (TextView) findViewById(R.id.txt_book_title);
		summaryView = (TextView) findViewById(R.id.txt_book_summary);
		mediaTypeView = (TextView) findViewById(R.id.media_type_name);
		collectionIcon = (ImageView) findViewById( R.id.image_collection);
		shareIcon = (ImageView) findViewById(R.id.image_share);
		qrcodeIcon = (ImageView) findViewById(R.id.image_qrcode);

		resourceStore = new ResourceListenDao();
		resourceId = getIntent().getStringExtra( "resourceId" );
		// A non-empty id takes the fetch path; otherwise the resource must come in the intent.
		if( !TextUtils.isEmpty(resourceId)) {
			ResourceListTask task = new ResourceListTask( OnlineResourceContentPage.this);
			task.setResourceId( resourceId);
			task.addListener( new TaskCallback(){
				public void onComplete() {
					resourceList = task.getResources();
					// On a null or empty result the method returns before setupViews, so no
					// details are filled and no buttons are wired.
					if( resourceList == null || resourceList.size() == 0 ) {
						return;
					}
					resourceMap = resourceList.get( 0 ).getItems().get( 0 );

					title = resourceMap.get( "title" ).toString();
					setupViews();
				}
			});
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else  {
			// The map is expected under "resource", as OnlineResourceItemPage sends it, with
			// "bookId" and "title" keys present.
			resourceMap = ( Map)getIntent().getExtras().getSerializable( "resource");
			resourceId = resourceMap.get( "bookId").toString();
			title = resourceMap.get( "title").toString();
			setupViews();
		}
	}

	/**
	 * Swaps the drawable at once, then posts the matching description change 5000 ms later on a
	 * Handler bound to the calling thread's looper.
	 */
	public final void updateCollectionIcon(boolean isCollected) {
		if (isCollected) {
			collectionIcon.setImageResource(R.drawable.collection_on);
			// set description 5 seconds later
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					collectionIcon.setContentDescription("是否從我的收藏中移除");
				}
			}, 5000);
		} else {
			collectionIcon.setImageResource(R.drawable.collection_off);
			// set description 5 seconds later
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					collectionIcon.setContentDescription("是否加入我的收藏");
				}
			}, 5000);
		}
	}
	
	public final void fillDetails() {
		titleView.setText( title);
		// The summary is empty when "Description" is absent; otherwise the label prefix is
		// prepended.
		String summary = resourceMap.get( "Description" )==null?"":"簡介：" + resourceMap.get( "Description" ).toString();
		summaryView.setText( summary);
		addDetailRow("演講者：", resourceMap.get( "Speaker"));
		addDetailRow("日期：", resourceMap.get( "Date"));
	}


	/**
	 * Every step here reads resourceMap, so it may run only after resourceMap is set. The receiver
	 * is registered last, after the listen button it refreshes has been wired.
	 */
	public final void setupViews() {
		updateListenButton();

		fillDetails();
		setupShareButtons();
		setupCollectionButton();

		registerDownloadReceiver();
	}

	public final void updateListenButton() {
		// A "type" of "url" together with a "Links2" key selects external-link mode. The "type"
		// key must be present, because its value is dereferenced.
		if( "url".equals( resourceMap.get( "type" ).toString() ) && resourceMap.containsKey( "Links2" ) ) {
			mediaTypeView.setText("下載視障資源");
			mediaTypeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The link is opened with ACTION_VIEW by whatever app handles the URI.
					String link = resourceMap.get( "Links2" ).toString();
					Intent intent = new Intent( Intent.ACTION_VIEW );
					intent.setData(Uri.parse( link ));
					startActivity(intent);
				}
			});
		} else {
			boolean downloaded = resourceStore.hasResourceListen( resourceId);
			mediaTypeView.setText(downloaded ? "聆聽視障資源" : "下載視障資源");
			mediaTypeView.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// The store is checked again at click time, because a download may have
					// finished since the label was set.
					if( resourceStore.hasResourceListen( resourceId ) ) {
						Bundle bundle = new Bundle();
						bundle.putSerializable( "mapObject", (Serializable)resourceMap);
						Intent intent = new Intent();
						// The title extra is the button's current label text, not the resource
						// title.
						intent.putExtra("title", mediaTypeView.getText() );
						intent.putExtra("mediaType", "resourcelisten" );
						intent.putExtras( bundle);
						intent.setClass( OnlineResourceContentPage.this, EDotChapterListPage.class);
						startActivity( intent);
					} else {
						// The label changes before the update check runs; the local row is written
						// only when files are queued, so a failed check leaves it downloadable.
						mediaTypeView.setText("聆聽視障資源");
						UpdateCheckTask task = new UpdateCheckTask( OnlineResourceContentPage.this, resourceId );
						task.addListener(new TaskCallback(){
							public void onComplete() {
								String date = task.getUpdateDate();
								// Files are queued only when the check returns at least one item
								// and an update date. Every other outcome falls through and
								// restores the download label.
								if( task.getItems()!=null&&task.getItems().size()>0) {
									if (date != null) {
										// The user id is written into the shared resourceMap
										// before the row is inserted.
										resourceMap.put( "userId", Session.getInstance().getUserId());
										resourceStore.insertResourceListen( resourceMap );
										// The rows just stored for this resource, together with
										// the update date, tell ResourceDownloader what to queue.
										List<Map<String, Object>> parseDb = resourceStore.queryParseFiles(resourceId);
										ResourceDownloader rd = new ResourceDownloader(OnlineResourceContentPage.this, title, resourceId, parseDb, "resourcelisten", date, "");
										rd.enqueueFiles();
										// Returning here keeps the listen label set before the
										// check ran.
										return;
									}
								}
								mediaTypeView.setText("下載視障資源");
							} // end onComplete
						});
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					}// end else
				}// end onClick
			}); // end setOnClickListener

		}
	}

	/**
	 * Both icons are made visible and wired only when "Links" is present. A Links value L is
	 * shared as L?openExternalBrowser=1.
	 */
	public final void setupShareButtons() {
		if( resourceMap.get( "Links") != null ) {
			String nofullURL = resourceMap.get( "Links" ).toString();
			final String shareUrl = nofullURL + "?openExternalBrowser=1";

			shareIcon.setVisibility(LinearLayout.VISIBLE);
			shareIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND); // 启动分享发送的属性
					intent.putExtra(
						android.content.Intent.EXTRA_TEXT, shareUrl);
					intent.setType("text/plain");
					startActivity(Intent.createChooser(intent, "請選擇分享類型"));
				}
			});

			qrcodeIcon.setVisibility(LinearLayout.VISIBLE);
			qrcodeIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// QrCodeDisplayer receives the share URL under "data".
					intent.putExtra("data", shareUrl);
					intent.setClass(OnlineResourceContentPage.this, QrCodeDisplayer.class);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Null values, and values whose string form is empty, add no row.
	 */
	public final void addDetailRow(String label, Object value) {
		if (value!=null&&!TextUtils.isEmpty(value.toString())) {
			detailContainer.addView(createInfoRow(label, value.toString()));
		}
	}
}
