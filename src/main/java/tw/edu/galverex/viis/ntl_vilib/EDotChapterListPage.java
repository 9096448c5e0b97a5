/*
 * Lists the chapters and bookmark labels of one book copy, identified by bookId, mediaType and
 * holdId. It opens a player dialog chosen by media type: a text-to-speech reader for edot, a DAISY
 * dialog, a video dialog, or an audio dialog driven by this activity's shared MediaPlayer.
 * onCreate reads the intent, builds the tabs, loads chapters and labels, reconciles edot labels
 * and starts a media session. Session callbacks, touch gestures, headset events and dialog buttons
 * share the same toggle, seek and chapter-skip methods. Each dialog's dismiss listener saves the
 * last place, which a chapter-list click reads back to offer resuming.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.ralrelix.frontepub.TtsConfig;

import app.download.FileRecord;
import app.download.MediaItem;
import app.download.Session;
import app.download.TransferDetail;
import app.download.TransferItem;
import app.library.BookListAdapter;
import app.library.ChapterStore;
import app.library.LabelAdapter;
import app.library.LabelStore;
import app.library.LastPlaceDao;
import app.library.PlaybackPositionListener;
import app.library.PlayerControlListener;
import sync.SyncManager;
import app.task.ChapterFileDownloadTask;
import app.task.TaskCallback;
import app.welderia.FileUtils;
import org.apache.commons.codec.digest.DigestUtils;
import app.welderia.TextSplitter;
import daisy.LorlaZoDialog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 章節列表頁：顯示章節與標籤列表，並依媒體類型開啟對應的播放器
 */
public class EDotChapterListPage extends BaseDrawerActivity implements PlayerControlListener {
	/**
	 * Player for audio chapters. playAudioChapter and the chapter-skip methods create it when
	 * missing. Every path that releases it also sets it to null, so a null check means there is no
	 * player.
	 */
	public MediaPlayer mediaPlayer;
	/**
	 * Chapters from ChapterStore for this book copy; list indices are the chapter indices used by
	 * playChapter, by labels and by last places.
	 */
	public List<TransferItem> chapters;
	public TtsConfig ttsConfig;
	public TtsPlayerDialog edotDialog; //電子點字書播放器
	/**
	 * Book details from the intent's mapObject extra; when present they override bookId and
	 * holdId.
	 */
	public Map<String, Object> bookInfo = new HashMap<>();

    public DecimalFormat rateFormat = new DecimalFormat("0.0");
	/**
	 * Set true on pause, stop or a failed start and false when playback starts; read through
	 * isPaused.
	 */
	public boolean playbackPaused;
	public ListView chapterListView;
	public BookListAdapter chapterAdapter;

	public Mp3PlayerDialog audioDialog; //播放器
	public ChapterStore chapterLoader;
	public MP4PlayerDialog videoDialog;
	public LorlaZoDialog daisyDialog;
	public MediaSessionCompat mediaSession;
	/**
	 * bookDir is the download folder for this copy, set in loadChapters. externalDir holds
	 * EXTERNAL_COPY chapter files under a folder named by bookTitle.
	 */
	public String title = "", bookTitle = "", mediaType, bookId = "", holdId = "", bookDir, externalDir;
	/**
	 * Skip length in seconds for fastForward and rewind, read from the secOfForward status
	 * preference.
	 */
	public int forwardSeconds;
	/**
	 * Chooses the shorter spoken pause prompt in togglePlay; every dialog dismiss sets it back to
	 * false.
	 */
	public boolean doubleTapResume;
	public SharedPreferences statusPrefs;
	/**
	 * Position in milliseconds saved on pause; togglePlay seeks back to it on resume unless it is
	 * 0.
	 */
	public int pausePosition;
	public LabelAdapter tagAdapter;
	/**
	 * Created lazily by the chapter-skip methods. The audio dialog's dismiss listener clears its
	 * pending posts.
	 */
	public Handler handler;
	public ImageButton helpButton, moreButton, extraButton;
	public Button switchButton;
	public TextView statusView, tagView, subTitleView;

	/**
	 * Transport actions advertised in every playback state published by updateMediaSessionState.
	 */
	public static final long playbackActions = PlaybackStateCompat.ACTION_STOP
			| PlaybackStateCompat.ACTION_PAUSE
			| PlaybackStateCompat.ACTION_PLAY
			| PlaybackStateCompat.ACTION_PLAY_PAUSE
			| PlaybackStateCompat.ACTION_SKIP_TO_NEXT
			| PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
			| PlaybackStateCompat.ACTION_SEEK_TO;


	/**
	 * Makes the switch button open a read-mode dialog in which the user picks the small or big
	 * button layout. The choice is saved as readLayoutType in the status preferences, and the
	 * dialog's mode zone and book title are hidden.
	 */
	public final void initSwitchButton() {
		final SharedPreferences prefs = getSharedPreferences("status", Context.MODE_PRIVATE);
		switchButton =  findViewById(R.id.btn_switch);

		switchButton.setVisibility(View.VISIBLE);

		switchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(EDotChapterListPage.this);
				View contentView = LayoutInflater.from(EDotChapterListPage.this).inflate(R.layout.dialog_ebook_read_mode, null);
				builder.setView(contentView);
				builder.setPositiveButton("確定", null);
				builder.setCancelable(false);
				AlertDialog dialog = builder.create();
				dialog.show();

				LinearLayout readModeZone = contentView.findViewById(R.id.read_mode_zone);
				readModeZone.setVisibility(View.GONE);


				TextView txtReadTitle = contentView.findViewById(R.id.txt_read_title);
				txtReadTitle.setVisibility(View.GONE);//隱藏書名

				final Button smallButton = contentView.findViewById(R.id.item_small_button);
				final Button bigButton = contentView.findViewById(R.id.item_big_button);
				AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);

				// When the AccessibilityManager reports enabled, only the small button stays
				// visible.
				if (am != null && am.isEnabled()) {
					bigButton.setVisibility(View.GONE);
				}


				// A stored 1 or 2 restyles both buttons. The default 0, or any other value, leaves
				// both buttons as the layout drew them.
				int layoutType = prefs.getInt("readLayoutType", 0);

				switch (layoutType){
					case 1:
						setButtonsSelected(false, smallButton);
						setButtonsSelected(true, bigButton);
						break;
					case 2:
						setButtonsSelected(false, bigButton);
						setButtonsSelected(true, smallButton);
						break;
				}

				smallButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setButtonsSelected(false, smallButton);
						setButtonsSelected(true, bigButton);
						// The stored number comes from an integer resource, so it must equal one
						// of the switch cases above for the choice to be restyled when the dialog
						// next opens.
						prefs.edit().putInt("readLayoutType", getResources().getInteger(R.integer.item_small_button)).apply();
					}
				});
				bigButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setButtonsSelected(false, bigButton);
						setButtonsSelected(true, smallButton);
						prefs.edit().putInt("readLayoutType", getResources().getInteger(R.integer.item_big_button)).apply();
					}
				});
			}
		});
	}

	/**
	 * Loads the speech settings stored for this copy under the mp3 key, falling back to rate and
	 * pitch 1.0, and saves the result back under the same key. setPlaybackSpeed calls this on each
	 * prepare, so a rate changed elsewhere applies at the next prepare.
	 */
	public final void initTtsConfig(){
		ttsConfig = NtlApplication.getInstance().getSpeechConfig(bookId, holdId, "mp3");
		if (ttsConfig == null) {
			ttsConfig = new TtsConfig();
			ttsConfig.setRate(1.0f);
			ttsConfig.setPitch(1.0f);
		}
		NtlApplication.instance.saveSpeechSetting(bookId, holdId, "mp3", ttsConfig, false, false);
	}

	/**
	 * Wires the help button and the chapters and labels tabs, fills the title from the intent,
	 * loads chapters, then selects the chapters tab.
	 */
	public final void initChapterViews() {
		TextView titleView;
		chapterLoader = new ChapterStore();
		titleView = findViewById(R.id.title);	
		helpButton = findViewById(R.id.helpButton);
		initSwitchButton();

		helpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showHelpDialog();
			}
		});
		
		subTitleView = findViewById(R.id.subTitleLabel);
		// The two tabs swap the list's adapter and click listener. Depending on the selected tab,
		// a row click reaches playChapter through chapterClickListener or playTagAt through
		// tagClickListener.
		subTitleView.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				subTitleView.setTextColor(Color.WHITE);
				subTitleView.setSelected(true);				
				
				tagView.setSelected(false);
				tagView.setTextColor(Color.BLACK); 
				chapterListView.setAdapter(chapterAdapter);
				chapterListView.setOnItemClickListener(chapterClickListener);
			}
		});	
		
		tagView = findViewById(R.id.tagLabel);
		tagView.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				tagView.setTextColor(Color.WHITE);
				tagView.setSelected(true);				
				
				subTitleView.setSelected(false);
				subTitleView.setTextColor(Color.BLACK);
				chapterListView.setAdapter(tagAdapter);
				chapterListView.setOnItemClickListener(tagClickListener);
				
				// Labels are reloaded on each switch to this tab, so changes made in a player
				// appear.
				tagAdapter.loadLabels();
				tagAdapter.notifyDataSetChanged();
			}
		});	
		
		Bundle bundle = this.getIntent().getExtras();
		// getExtras is dereferenced without a check, so the intent must carry extras.
		if (bundle.containsKey("mapObject")) {
			// 載入書籍資訊
    		bookInfo = (HashMap)bundle.getSerializable("mapObject");
			String colName = "";
			if (bookInfo != null && bookInfo.containsKey("collectionLibraryText") && bookInfo.get("collectionLibraryText")!=null) {
				// Example: a collectionLibraryText of Main appends a new line and (Main) to the
				// title.
				colName = "\n(" +bookInfo.get("collectionLibraryText").toString()+")";
			}
    		
    		// These overrides must come before loadChapters, which builds bookDir and queries
    		// chapters from bookId and holdId.
    		if (bookInfo.containsKey("bookId")) bookId = bookInfo.get("bookId").toString();
    		if (bookInfo.get("holdId")!=null) holdId =bookInfo.get("holdId").toString();
			// The title entry is read without a null check, so mapObject must contain it.
			titleView.setText("書名："+ bookInfo.get("title").toString()+colName);
		} else {
			titleView.setText(bookTitle);
		}	
			 
		// loadChapters must run before the chapters tab is clicked, because that tab's listener
		// installs the chapterAdapter it creates.
		loadChapters();
		// default to show chapterlist
		subTitleView.performClick();		
	}

	public void loadForwardSeconds() {
        statusPrefs = getSharedPreferences("status", MODE_PRIVATE);
        // The preference is stored as a string and parsed here, so it must hold a decimal integer;
        // the default 5 gives five-second skips.
        forwardSeconds = Integer.parseInt(statusPrefs.getString("secOfForward", "5"));
	}
	
    public boolean isPaused() {
        return playbackPaused;
    }

    /**
     * Undoes initMediaSession: detaches the callback, deactivates the session, then releases it.
     */
    public void releaseMediaSession() {
        mediaSession.setCallback(null);
		mediaSession.setActive(false);
        mediaSession.release();
    }

    /**
     * The player is paused before the seek and started afterwards, so a seek also resumes a paused
     * player.
     */
    public void seekMediaPlayer(int milliseconds) {
        if(mediaPlayer != null) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(milliseconds);
            mediaPlayer.start();
        }
    }
	
    public boolean isDoubleTapResume() {
        return doubleTapResume;
    }
    
    /**
     * toPlay true shows the play icon, meaning the player is paused; false shows the pause icon.
     * audioDialog must already exist because it is dereferenced before its button is checked.
     */
    public final void updatePlayIcon(boolean toPlay){
    	if(toPlay) {
    		if(audioDialog.playButton!=null) {
    			audioDialog.playButton.setImageResource(R.drawable.ic_listen_play);
    		}
    	} else {
    		if(audioDialog.playButton!=null) {
    			audioDialog.playButton.setImageResource(R.drawable.ic_listen_pause);
    		}
    	}   
    }
    
    public void setDoubleTapResume(boolean state){
        doubleTapResume = state;
    }
    
    /**
     * Builds bookDir from the external files path and bookId_mediaType_holdId; for example bookId
     * 12, mediaType mp3 and holdId 7 give the folder name 12_mp3_7. It then fills fresh chapter
     * and label adapters and registers prefChangeListener, which onDestroy unregisters.
     */
    public final void loadChapters() {
		String dirName = bookId+"_"+mediaType+"_"+holdId;
		String external = FileUtils.getExternalFilesPath(this);
		bookDir = external + dirName;

    	chapters = chapterLoader.queryChapters(bookId, mediaType, holdId);
    	chapterAdapter = new BookListAdapter(EDotChapterListPage.this, chapters, 
    			bookId,
				mediaType,
				bookDir,
				holdId);
    	
    	chapterListView = (ListView)findViewById(R.id.listView);
        chapterListView.setAdapter(chapterAdapter);
        chapterListView.setOnItemClickListener(chapterClickListener);

        //TAG
		tagAdapter = new LabelAdapter(this, bookId, mediaType, holdId);
		tagAdapter.loadLabels();

		NtlApplication.getInstance().registerDownloadListener(prefChangeListener);
    }


	/**
	 * Redraws the chapter list only when the changed preference key equals this bookId; changes to
	 * other books' keys are ignored.
	 */
	public SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
					if (chapterAdapter!=null) {
						if (chapterAdapter!=null && key.equals(bookId)) {
							chapterAdapter.notifyDataSetChanged();
						}
					}
				}
			};

    
    public AdapterView.OnItemClickListener tagClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> list, View view, int position, long id) {
			playTagAt(position);			
		}    	
    };    
        
    /**
     * With no active last place for this user, list position n plays chapter n from the start.
     * When a last place exists, position 0 resumes it and position n plays chapter n-1.
     */
    public AdapterView.OnItemClickListener chapterClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> list, View view, int position, long id) {			
			// 判斷是否有上次播放位置
			MediaItem lastPlace;
			lastPlace = new LastPlaceDao().findLatestActive(bookId, mediaType, holdId, Session.getInstance().getUserId());
			if(lastPlace==null){
				// confirmChapterIntegrity returns true after showing the redownload dialog, and
				// then nothing plays.
				if (confirmChapterIntegrity(chapters.get(position))) return;
				playChapter(position,0);
			} else {
				if (position==0) {
					int chapterIndex=lastPlace.getTrackNumber();
					// edot resumes at a stored item index. Other types resume two seconds before
					// the stored second, clamped at zero: 75.0 gives 73000 ms and 1.0 gives 0.
					if (mediaType.equals("edot")) {
						int pivotIndex=lastPlace.getYear();
						playChapter(chapterIndex,pivotIndex);
					} else {
						double positionInSeconds = lastPlace.getRating();
						playChapter(chapterIndex,
								(int)Math.max(0, (positionInSeconds*1000)-2000));
					}
				} else {
					// Position n maps to chapter n-1 here because position 0 resumes the last
					// place.
					if (confirmChapterIntegrity(chapters.get(position - 1))) return;
					playChapter(position-1,0);
				}
			}
		}
    };
    
    /**
     * Returns true only after offering a new download of the chapter through
     * DownloadConfirmListener; DAISY chapters always return false.
     */
    public final boolean confirmChapterIntegrity(TransferItem item) {
		String title = item.getSavePath();
		String fileName = FileUtils.resolveFileName(item);
		File destFile = new File(bookDir, fileName);

    	boolean isDownloaded = NtlApplication.getInstance().isBookDownloaded(item);
		boolean isFileDownloading = NtlApplication.instance.isFileDownloading(bookId, mediaType, holdId, item.getUrl());
		item.getTransferStatus();  				

		final TransferItem.TransferStatus status = TransferItem.TransferStatus.COMPLETED;

		boolean isNew = LibraryNavigator.findBookRecord(bookId, mediaType, holdId, item.getUrl()) != null;

		if (mediaType.equals("DAISY")) {
			return false;
		} else {
			// The dialog appears only when LibraryNavigator finds no record for the chapter URL,
			// the chapter uses STANDARD storage, and its file is missing from bookDir.
			if (!isNew && item.getStorageType().value == FileRecord.StorageType.STANDARD.value && !destFile.exists()) {
				// 下載是否有部份資料無法下載
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("此章節下載有誤，是否重新下載?");
				builder.setPositiveButton("確認", new DownloadConfirmListener(this, item));
				builder.setNegativeButton("取消", null);
				builder.show();
				return true;
			}
		}
    	return false;    	  
    }
    
    public String getBookId() {
    	return bookId;
    }
    
    public List<TransferItem> getChapters() {
    	return chapters;
    }
    
    public String getHoldId() {
    	return holdId;
    }

	/**
	 * Adds a bookmark only while the player is playing past 0 ms. The TransferDetail row carries
	 * bookId in errorMessage, the chapter URL in taskId, the chapter index in retryCount, the
	 * position in milliseconds in totalBytes, holdId in label and the user id in note.
	 */
	@Override
	public void addBookmark(int currentChapter) {
		// 當前音檔時間需大於0
		if(mediaPlayer!=null && mediaPlayer.isPlaying() && mediaPlayer.getCurrentPosition() > 0 ) {
			// 新增標籤
			TransferItem chapter = chapters.get(currentChapter);
			LabelStore labelStore = new LabelStore();
			TransferDetail labelRow = new TransferDetail();
			labelRow.errorMessage = bookId;
			labelRow.taskId = chapter.getUrl();
			labelRow.retryCount = currentChapter; // chapterIndex
			labelRow.totalBytes = mediaPlayer.getCurrentPosition();
			labelRow.mediaType = mediaType;
			labelRow.label = holdId;
			labelRow.note = Session.getInstance().getUserId();
			labelRow.touch();

			boolean isDuplicated = false;
			List<TransferDetail> rows = labelStore.findByMedia(bookId, mediaType, holdId, Session.getInstance().getUserId());
			if (rows!=null) {
				for(TransferDetail lb:rows) {
					// A row counts as a duplicate when it is on the same chapter and in the same
					// whole second: 12345 ms and 12900 ms both divide to 12.
					if (lb.getTotalBytes() / 1000 == labelRow.totalBytes / 1000 && lb.getRetryCount() == labelRow.retryCount) {
						isDuplicated = true;
						break;
					}
				}
			}
			// Only a new bookmark is written, as an insert or an update depending on
			// LabelStore.exists, followed by a sync request. A duplicate still pauses playback and
			// shows the toast below.
			if(!isDuplicated) {
				if(!labelStore.exists(labelRow, Session.getInstance().getUserId())){

					labelStore.insert(labelRow, Session.getInstance().getUserId());
				} else {
					labelStore.update(labelRow, Session.getInstance().getUserId());
				}

				SyncManager.getInstance().requestSync();

			}
			// Example: 125400 ms gives 125 s, shown as 2 minutes 5 seconds.
			int seconds = (int)labelRow.totalBytes/1000;
			int min = seconds/60;
			int sec = seconds%60;
			// Playback pauses while the toast shows and restarts three seconds later if the player
			// still exists.
			mediaPlayer.pause();
			Toast.makeText(this, "新增標籤於'"+chapter.getUrl()+"'-"+min+"分"+sec+"秒", Toast.LENGTH_LONG).show();
			android.os.Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(mediaPlayer!=null) {
						mediaPlayer.start();
					}
				}
			}, 3000);
		}
		
	}
	
	/**
	 * Starts playback if it is stopped, then pauses and speaks a notice. One second later it seeks
	 * forwardSeconds past the current position and resumes; with the default 5, 60000 ms becomes
	 * 65000 ms.
	 */
	@Override
	public void fastForward(){
		// 按快轉就要開始播放
		if (mediaPlayer != null) {
			if (!mediaPlayer.isPlaying()) {
				togglePlay();
			}

			// 快轉
			mediaPlayer.pause();
			NtlApplication.speak("快轉中");
			android.os.Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mediaPlayer != null) {
						final int newPos = mediaPlayer.getCurrentPosition() + (forwardSeconds * 1000);
						mediaPlayer.seekTo(newPos);
						mediaPlayer.start();
					}
				}
			}, 1000);

		}
	}

	
	/**
	 * Works like fastForward but seeks back; with the default 5, a position of 60000 ms becomes
	 * 55000 ms.
	 */
	@Override
	public void rewind(){
		if (mediaPlayer != null) {
			if (!mediaPlayer.isPlaying()) {
				togglePlay();
			}

			mediaPlayer.pause();
			NtlApplication.speak("倒轉中");

			android.os.Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mediaPlayer != null) {
						final int newPos = mediaPlayer.getCurrentPosition() - (forwardSeconds * 1000);
						mediaPlayer.seekTo(newPos);
						mediaPlayer.start();
					}
				}
			}, 1000);
		}
	}

	/**
	 * Dismissing the audio or text-to-speech dialog runs its dismiss listener, which saves the
	 * last place. The DAISY and video dialogs are not touched here.
	 */
	@Override
	public void closeDialogs() {
		if (audioDialog!=null) {
			if (audioDialog.isShowing()) audioDialog.dismiss();
		}
		if (edotDialog!=null) {
			if (edotDialog.isShowing()) edotDialog.dismiss();
		}
	}

	/**
	 * Orientation changes are passed on only to a video dialog that is showing.
	 */
	@Override
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Checks the orientation of the screen
		if (videoDialog!=null) {
			if (videoDialog.isShowing()) {
				videoDialog.applyOrientation(newConfig);
			}
		}
	}
	
	/**
	 * externalDir depends on bookTitle from the extras. reconcileBookmarks must follow
	 * initChapterViews because it needs the chapters, bookDir and the final bookId and holdId.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// These extras must be read before initChapterViews, which uses bookTitle and mediaType.
		title = intent.getStringExtra("title"); //資源項目名稱
		mediaType = intent.getStringExtra("mediaType");
		bookTitle = intent.getStringExtra("bookTitle");  //書籍名稱
		bookId = intent.getStringExtra("bookId");   //書籍id		
		
		externalDir = FileUtils.getExternalFilesPath(this) + "external_data/"+bookTitle+"/";
		
		((NtlApplication)EDotChapterListPage.this.getApplication()).resetQueue("章節列表");
		setContentView(R.layout.edot_chapter_list);
		super.initViews();		
		super.setToolbarTitle(title);
		
		initChapterViews();
		
		// 顯示說明
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The help dialog opens on each visit until the user picks the button that stores false
        // under showMP3Help.
        boolean showHelp = prefs.getBoolean("showMP3Help", true);
		if (showHelp) {
			showHelpDialog();
		}
		
		// 管理章節索引與標籤資料表
		reconcileBookmarks();
		
		loadForwardSeconds();
		initMediaSession();
	}

	/**
	 * The DAISY dialog, the player and the media session are released after super.onDestroy.
	 * prefChangeListener is unregistered here to match its registration in loadChapters.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (daisyDialog!=null) {
			if (daisyDialog.isShowing()) daisyDialog.close();
		}
		if (mediaPlayer!=null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}		
		
		NtlApplication.getInstance().unregisterDownloadListener(prefChangeListener);

		releaseMediaSession();		
	}
	
	/**
	 * Half a second after resuming, both lists are refreshed and the labels are reloaded from
	 * storage.
	 */
	public void onResume() {
		super.onResume();
		
		android.os.Handler handler = new android.os.Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// 要更新聲音書列表
				if (chapterAdapter!=null) chapterAdapter.notifyDataSetChanged();
				
				if (tagAdapter!=null) {
					tagAdapter.loadLabels();
					tagAdapter.notifyDataSetChanged();
				}
			}
		}, 500);
	}
	
	public void onStop() {
		super.onStop();
		
	}
	
	/**
	 * Opens the chapter in the player for mediaType, compared case-sensitively with edot, DAISY
	 * and MP4; any other type goes to video or audio by the MIME type of the file name. pivotIndex
	 * is the start point handed on: a stored item index for edot, milliseconds for audio.
	 */
	public void playChapter(final int chapterIndex, final int pivotIndex) {    	
		if ("edot".equals(mediaType)) {
			final String fileUrl = chapters.get(chapterIndex).getSavePath();
			// For STANDARD storage, a file missing from bookDir is downloaded first, and the
			// reader opens when the download task completes.
			if (chapters.get(chapterIndex).getStorageType().value == FileRecord.StorageType.STANDARD.value) {
				String fileName = FileUtils.resolveFileName(chapters.get(chapterIndex));
				final File targetFile = new File(bookDir, fileName);
				if (targetFile.exists()) {
					openEdotReader(chapterIndex, pivotIndex);
				} else {
					final ChapterFileDownloadTask fileDownloadTask = new ChapterFileDownloadTask(this, chapters.get(chapterIndex), bookDir);
					fileDownloadTask.addListener(new TaskCallback() {
						@Override
						public void onComplete() {
							openEdotReader(chapterIndex, pivotIndex);
						}
					});
					fileDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else if (chapters.get(chapterIndex).getStorageType().value == FileRecord.StorageType.EXTERNAL_COPY.value) {
				// An EXTERNAL_COPY chapter opens only when its file exists under externalDir;
				// otherwise nothing happens.
				String fileName = FileUtils.resolveFileName(chapters.get(chapterIndex));
				final File phisicalFile = new File(externalDir, fileName);
				if (phisicalFile.exists()) {
					//open the tts player dialog
					openEdotReader(chapterIndex, pivotIndex);
				}
			} else if (chapters.get(chapterIndex).getStorageType().value == FileRecord.StorageType.EXTERNAL_TEMP.value) {
				// An EXTERNAL_TEMP chapter needs only a non-empty save path, which other methods
				// parse as a URI.
				if (TextUtils.isEmpty(fileUrl)==false) {
					openEdotReader(chapterIndex, pivotIndex);
				}
			}
		} else if ("DAISY".equals(mediaType)) {
			openDaisyReader(chapterIndex, pivotIndex);
		} else if ("MP4".equals(mediaType)) {
			String chapterName = FileUtils.resolveFileName(chapters.get(chapterIndex));
			// MP4 always uses a path under bookDir, whatever the storage type.
			String localURL = bookDir + "/" +chapterName;
			openVideoReader(localURL, chapterIndex, pivotIndex);
			
		} else {
			//依據Mimetype來選播放器
			String chapterName = FileUtils.resolveFileName(chapters.get(chapterIndex));
			// Example: a name whose MIME type contains video opens the video dialog; an empty or
			// other type falls to the audio dialog.
			String mime_type=FileUtils.getMimeType(chapterName);

			if (!TextUtils.isEmpty(mime_type) && mime_type.contains("video")) {
				String localURL = bookDir + "/" +chapterName;
				openVideoReader(localURL, chapterIndex, pivotIndex);
			} else
				openAudioReader(chapterIndex, pivotIndex);
		}
    }
	
	/**
	 * The DAISY dialog gets the full chapter list and the start indices. When it is dismissed, the
	 * dialog's chapter and its position rounded to seconds are saved as the last place.
	 */
	public final void openDaisyReader(final int chapterIndex, final int pivotIndex) {
		// 有聲書
		((NtlApplication)EDotChapterListPage.this.getApplication()).resetQueue("有聲書(Daisy)閱讀器");
	
		daisyDialog = new LorlaZoDialog(this, chapters, chapterIndex, pivotIndex);
		daisyDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				// -----------------------更新 lastPlaceLabel-----------------------
				MediaItem lastPlace;
				boolean isInsert;
				LastPlaceDao lastPlaceDao = new LastPlaceDao();
				lastPlace = lastPlaceDao.findLatestActive(bookId, mediaType, holdId, Session.getInstance().getUserId());
				// No active row means an insert; otherwise the existing row is updated. A sync is
				// requested only when the write reports success.
				isInsert = lastPlace == null;

				// The last place carries the MD5 hex of the user id, or an empty string when there
				// is no user id.
				String md5UserId = TextUtils.isEmpty(Session.getInstance().getUserId()) ? "" : DigestUtils.md5Hex(Session.getInstance().getUserId().getBytes());
				// 紀錄播放位置
				MediaItem lastPlaceRow = new MediaItem(bookId,
						daisyDialog.getChapterIndex(),
						holdId,
						mediaType,
						Math.round(daisyDialog.getPositionSeconds()),
						0,
						md5UserId
				);

				// 紀錄播放位置
				if(isInsert) {
					boolean isSuccess = lastPlaceDao.insert(lastPlaceRow);
					if(isSuccess){
						SyncManager.getInstance().requestSync();
					}

				} else {
					boolean isSuccess =  lastPlaceDao.update(lastPlaceRow);
					if (isSuccess) {
						SyncManager.getInstance().requestSync();
					}
				}

				NtlApplication.speak("已離開");
				if (chapterAdapter!=null) chapterAdapter.notifyDataSetChanged();
				if (tagAdapter!=null) {				
					tagAdapter.loadLabels();
					tagAdapter.notifyDataSetChanged();
				}
				// Resetting doubleTapResume makes the next pause speak the longer prompt.
				doubleTapResume = false;
			}				
		});
		
		daisyDialog.show();
	}
    
	// 點選列表後, 撥放音訊
	public final void openAudioReader(final int chapterIndex, final int pivotIndex) {
		// 有聲書
		((NtlApplication)EDotChapterListPage.this.getApplication()).resetQueue("有聲書閱讀器");

		// The controller forwards the dialog's buttons and headset events to this activity's
		// methods, which all act on the shared mediaPlayer field.
		audioDialog = new Mp3PlayerDialog(this, chapterIndex, pivotIndex, bookId, holdId);
		audioDialog.setController(new PlaybackPositionListener() {
			@Override
			public void rewind() {
				EDotChapterListPage.this.rewind();
			}

			@Override
			public void fastForward() {
				EDotChapterListPage.this.fastForward();
			}

			@Override
			public void playPreviousChapter(int currentChapter) {
				EDotChapterListPage.this.playPreviousChapter(currentChapter);
			}

			@Override
			public void playNextChapter(int currentChapter, boolean isManual) {
				EDotChapterListPage.this.playNextChapter(currentChapter, isManual);
			}

			@Override
			public void togglePlayback(int chapterIndex, int actionId) {
				EDotChapterListPage.this.togglePlay();
			}

			// Headset: one press plays or pauses, two fast-forward, three rewind. A held volume
			// key moves to the previous or next chapter.
			@Override
			public void onSingleClick(int chapterIndex, int subIndex) {
				togglePlayback(chapterIndex, subIndex);
			}

			@Override
			public void onDoubleClick() {
				fastForward();
			}

			@Override
			public void onTripleClick() {
				rewind();
			}

			@Override
			public void onVolumeDownLongPress(int chapterIndex) {
				playPreviousChapter(chapterIndex);
			}

			@Override
			public void onVolumeUpLongPress(int chapterIndex, boolean isManual) {
				playNextChapter(chapterIndex, isManual);
			}

		});

		//dialog關閉時處理
		audioDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				// With no player, no last place is saved; only the lists are refreshed.
				if (mediaPlayer!=null) {


					// -----------------------更新 lastPlaceLabel-----------------------
					MediaItem lastPlace;
					boolean isInsert;
					LastPlaceDao lastPlaceDao = new LastPlaceDao();	

					// Audio last places use the mp3 type key.
					lastPlace = lastPlaceDao.findLatestActive(bookId, "mp3", holdId, Session.getInstance().getUserId());
					isInsert = lastPlace == null;

					// The position is stored as whole seconds by integer division: 83750 ms
					// becomes 83.
					String md5UserId = TextUtils.isEmpty(Session.getInstance().getUserId()) ? "" : DigestUtils.md5Hex(Session.getInstance().getUserId().getBytes());
					// 紀錄播放位置
					MediaItem lastPlaceRow = new MediaItem(bookId,
							audioDialog.getChapterIndex(),
							holdId,
							"mp3",
							Math.round(mediaPlayer.getCurrentPosition() / 1000),
							0,
							md5UserId
					);
	
					if(isInsert) {
						boolean isSuccess = lastPlaceDao.insert(lastPlaceRow);
						if(isSuccess){
							SyncManager.getInstance().requestSync();
						}
					} else {
						boolean isSuccess =  lastPlaceDao.update(lastPlaceRow);
						if(isSuccess){
							SyncManager.getInstance().requestSync();
						}
					}
					
					// The player is released only after its position has been read, and nothing
					// later in this listener uses it.
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
					
					NtlApplication.speak("已離開");
				}
				
				if (chapterAdapter!=null) chapterAdapter.notifyDataSetChanged();
				if (tagAdapter!=null) {				
					tagAdapter.loadLabels();
					tagAdapter.notifyDataSetChanged();
				}
				// Removing every callback cancels a chapter change posted by playPreviousChapter
				// or playNextChapter, which would otherwise call playAudioChapter after the dialog
				// has closed.
				if (handler !=null) {
					handler.removeCallbacksAndMessages(null);
				}
				doubleTapResume = false;
			}				
		});
		audioDialog.show();

		audioDialog.notifyChapterChanged();
	}
	
	// 進入影片閱讀器頁
	public final void openVideoReader(String localURL, final int chapterIndex, final int pivotIndex) {
		// The video dialog gets the path built by playChapter. On dismiss it saves the dialog's
		// saved position in whole seconds, for example 61500 ms as 61, and then disposes the
		// dialog.
		videoDialog = new MP4PlayerDialog(this, chapterIndex, pivotIndex, chapters, localURL, bookId , holdId);			
		videoDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				
				// -----------------------更新 lastPlaceLabel-----------------------
				MediaItem lastPlace;
				boolean isInsert;
				LastPlaceDao lastPlaceDao = new LastPlaceDao();	

				lastPlace = lastPlaceDao.findLatestActive(bookId, mediaType, holdId, Session.getInstance().getUserId());
				isInsert = lastPlace == null;

				String md5UserId = TextUtils.isEmpty(Session.getInstance().getUserId()) ? "" : DigestUtils.md5Hex(Session.getInstance().getUserId().getBytes());

				// 紀錄播放位置
				MediaItem lastPlaceRow = new MediaItem(bookId,
						videoDialog.getChapterIndex(),
						holdId,
						mediaType,
						Math.round(videoDialog.getSavedPosition() / 1000),                         
						0,
						md5UserId
				);
							
				if(isInsert) {
					boolean isSuccess = lastPlaceDao.insert(lastPlaceRow);
					if(isSuccess){
						SyncManager.getInstance().requestSync();
					}
				} else {
					boolean isSuccess =  lastPlaceDao.update(lastPlaceRow);
					if (isSuccess) {
						SyncManager.getInstance().requestSync();
					}
				}

				videoDialog.dispose();
				
				NtlApplication.speak("已離開");			
				if (chapterAdapter!=null) chapterAdapter.notifyDataSetChanged();
				if (tagAdapter!=null) {				
					tagAdapter.loadLabels();
					tagAdapter.notifyDataSetChanged();
				}
				
				doubleTapResume = false;
			}				
		});
		videoDialog.show();
	}
	
	// 進入電子點字書閱讀器頁
	public final void openEdotReader(final int chapterIndex, final int pivotIndex) {
		((NtlApplication)EDotChapterListPage.this.getApplication()).resetQueue("電子點字書閱讀器");

		// The reader is shown before its dismiss listener is set. On dismiss the listener stores
		// the current chapter and item index, with position 0, under the edot type.
		edotDialog = new TtsPlayerDialog(this, chapterIndex, pivotIndex, chapters, bookDir, bookId, holdId);
        edotDialog.show();
		
		edotDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				// -----------------------更新 lastPlaceLabel-----------------------
				MediaItem lastPlace;
				boolean isInsert;
				LastPlaceDao lastPlaceDao = new LastPlaceDao();	
				lastPlace = lastPlaceDao.findLatestActive(bookId, "edot", holdId, Session.getInstance().getUserId());
				isInsert = lastPlace == null;
		
				String md5UserId = TextUtils.isEmpty(Session.getInstance().getUserId()) ? "" : DigestUtils.md5Hex(Session.getInstance().getUserId().getBytes());

				// 紀錄播放位置
				MediaItem lastPlaceRow = new MediaItem(bookId,
												edotDialog.getCurrentChapter(),
												holdId,
												"edot",
												0,
												edotDialog.getItemIndex(),
												md5UserId
				);
 
				if(isInsert) {
					boolean isSuccess = lastPlaceDao.insert(lastPlaceRow);
					if(isSuccess){
						SyncManager.getInstance().requestSync();
					}
				} else {
					boolean isSuccess =  lastPlaceDao.update(lastPlaceRow);
					if (isSuccess) {
						SyncManager.getInstance().requestSync();
						}
				}

				// Reader playback stops only after the last place has been recorded.
				edotDialog.stopPlayback();

				NtlApplication.speak("已離開");
				if (chapterAdapter!=null) chapterAdapter.notifyDataSetChanged();
				if (tagAdapter!=null) {				
					tagAdapter.loadLabels();
					tagAdapter.notifyDataSetChanged();
				}
				doubleTapResume = false;
			}				
		});
	}

	/**
	 * Acts as a start or stop toggle on the shared player. If mediaPlayer is playing, it is
	 * stopped and released and the chapter is not started. Otherwise the chapter's source is set
	 * and prepared synchronously, then playback starts and seeks to pivotIndex milliseconds.
	 */
	@Override
	public void playAudioChapter(final int chapterIndex, final int pivotIndex) {
    	final TransferItem targetChapter = chapters.get(chapterIndex);
    	String fileUrl = targetChapter.getSavePath();
		File targetFile = null;
		FileDescriptor fileDescriptor = null;
		ParcelFileDescriptor parcelFd = null;
		// EXTERNAL_TEMP chapters are opened through the content resolver from the save path URI.
		// If that fails, the descriptor stays null and the not-downloaded notice runs.
		if (targetChapter.getStorageType().value == FileRecord.StorageType.EXTERNAL_TEMP.value) {
			try {
				parcelFd = getContentResolver().openFileDescriptor(Uri.parse(fileUrl), "r");
				fileDescriptor = parcelFd.getFileDescriptor();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				fileDescriptor = null;
			}
		} else if (targetChapter.getStorageType().value == FileRecord.StorageType.EXTERNAL_COPY.value) {
			String fileName = FileUtils.resolveFileName(targetChapter);
			targetFile = new File(externalDir, fileName);
			String phisicalPath = targetFile.getPath();
			boolean targetExists = targetFile.exists();
		} else if (targetChapter.getStorageType().value == FileRecord.StorageType.STANDARD.value) {
			String fileName = FileUtils.resolveFileName(targetChapter);
			targetFile = new File(bookDir, fileName);
			String phisicalPath = targetFile.getPath();
			boolean targetExists = targetFile.exists();
		}

    	// Playback goes ahead when a local file exists or a descriptor was opened.
    	if (((targetFile != null && targetFile.exists()) || fileDescriptor != null)) {
    		try {
				if (mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
				}
				if(mediaPlayer.isPlaying()) {
    		    	playbackPaused = true;
        	    	updatePlayIcon(true);
    		    	mediaPlayer.stop();
					
    		    	updateMediaSessionState();
    		    	mediaPlayer.release();
        			mediaPlayer = null;   
    	        } else {
    				playbackPaused = false;
    		    	updatePlayIcon(false);

					if (targetChapter.getStorageType().value == FileRecord.StorageType.EXTERNAL_TEMP.value) {
						mediaPlayer.setDataSource(fileDescriptor);
					} else if (targetChapter.getStorageType().value == FileRecord.StorageType.STANDARD.value
							|| targetChapter.getStorageType().value == FileRecord.StorageType.EXTERNAL_COPY.value) {
						mediaPlayer.setDataSource(targetFile.getAbsolutePath());
					}
                	// The prepared listener applies the speed from ttsConfig through
                	// setPlaybackSpeed.
                	mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer player) {
							setPlaybackSpeed(player);
						}
                	});
					mediaPlayer.prepare();
                	mediaPlayer.start();
                	
					// seekMediaPlayer pauses and restarts the player it has just started; a
					// pivotIndex of 0 seeks to the start.
					seekMediaPlayer(pivotIndex);
					updateMediaSessionState();
					
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mediaPlayer) {							
							// On completion, the last chapter speaks an end notice and closes the
							// audio dialog after 2.5 s. Any other chapter advances through
							// playNextChapter as an automatic move, not a manual one.
							if(audioDialog.getChapterIndex() == chapters.size()-1) {
								NtlApplication.speak("本書已播放完畢，謝謝您的收聽！");
								android.os.Handler handler = new android.os.Handler();
								handler.postDelayed(new Runnable(){
									public void run() {
										audioDialog.dismiss();
									}
								}, 2500);
							}
							
							else {
								playNextChapter(audioDialog.getChapterIndex(), false);
							}
						}
					});
    	        }
			} catch (IOException e) {
				e.printStackTrace();
				// If setting the source or preparing fails, the player is released and the state
				// set to paused, so the next call starts fresh.
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer = null;
				}
				playbackPaused = true;
				updatePlayIcon(true);
				NtlApplication.speak("本章節無法播放");
			}
			// The descriptor is closed once setDataSource and prepare have run or thrown an
			// IOException.
			if (parcelFd != null) {
				try {
					parcelFd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else { 
			NtlApplication.speak("本章節尚未下載");
		}					
    }
	
	/**
	 * Creates an active session that handles media buttons and transport controls through
	 * mediaCallback; releaseMediaSession undoes this in onDestroy.
	 */
	public final void initMediaSession() {
		mediaSession  = new MediaSessionCompat(this, "EDot", null, null);	
		mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
				MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
		mediaSession.setCallback(mediaCallback);
		mediaSession.setActive(true);
	}	
	
	/**
	 * The skip callbacks read audioDialog's chapter index, so they act only while the audio dialog
	 * is showing.
	 */
	public MediaSessionCompat.Callback mediaCallback = new MediaSessionCompat.Callback() { 
		@Override
		public void onSkipToPrevious() {
			if (audioDialog != null && audioDialog.isShowing()) playPreviousChapter(audioDialog.getChapterIndex());
		}		
		@Override
		public void onSkipToNext() {
			if (audioDialog != null && audioDialog.isShowing()) playNextChapter(audioDialog.getChapterIndex(), true);
		}		
		@Override
		public void onSeekTo(long position) { 
			seekMediaPlayer((int) position);
		}		
		@Override
		public void onPlay() { 
			togglePlay();
		}			
		@Override
		public void onPause() {
			togglePlay();
		}		
		@Override
		public void onStop() {
			stopPlayback();
		}		
	};
	
	// 還原章節索引與標籤資料表
	public final void reconcileBookmarks() {
		if ("edot".equals(mediaType)) {
			final String userId = Session.getInstance().getUserId();
			LabelStore labelStore = new LabelStore();
			List<TransferDetail> labels = labelStore.findByMedia(bookId, mediaType, holdId, userId);

			if (labels != null) {
				if (chapters!=null && chapters.size()>0) {
					boolean transferred = NtlApplication.getInstance().isLabelTransferred(bookId, mediaType, holdId);
					if (!transferred) {
						for (int itemPos=0; itemPos<chapters.size(); ++itemPos) {
							List<TransferDetail> targetItems =
									labelStore.findByChapter(bookId, mediaType, holdId, itemPos, userId);

							if (targetItems != null && targetItems.size()>0) {
								String fileUrl = chapters.get(itemPos).getSavePath();
								File phisicalFile = null;
								InputStream inputStream = null;
								if (chapters.get(itemPos).getStorageType().value == FileRecord.StorageType.STANDARD.value) {
									String fileName = FileUtils.resolveFileName(chapters.get(itemPos));
									phisicalFile = new File(bookDir, fileName);
								} else if (chapters.get(itemPos).getStorageType().value == FileRecord.StorageType.EXTERNAL_COPY.value) {
									String fileName = FileUtils.resolveFileName(chapters.get(itemPos));
									phisicalFile = new File(externalDir, fileName);
								} else if (chapters.get(itemPos).getStorageType().value == FileRecord.StorageType.EXTERNAL_TEMP.value) {
									try {
										inputStream = getContentResolver().openInputStream(Uri.parse(fileUrl));
									} catch (FileNotFoundException e) {
										e.printStackTrace();
										inputStream = null;
									}
								}

								if ((phisicalFile != null && phisicalFile.exists()) || inputStream != null) {

									List<String> itemList = null;
									List<String> sentenceList = null;

									if (chapters.get(itemPos).getStorageType().value == FileRecord.StorageType.STANDARD.value
											|| chapters.get(itemPos).getStorageType().value == FileRecord.StorageType.EXTERNAL_COPY.value) {
										itemList = TextSplitter.readFileAsClauses(phisicalFile);
										sentenceList = TextSplitter.readFileAsSentences(phisicalFile);
									} else if (chapters.get(itemPos).getStorageType().value == FileRecord.StorageType.EXTERNAL_TEMP.value) {
										itemList = TextSplitter.readStreamAsClauses(inputStream);
										// A stream is read once, so the sentences come from a second one.
										try {
											sentenceList = TextSplitter.readStreamAsSentences(getContentResolver().openInputStream(Uri.parse(fileUrl)));
										} catch (FileNotFoundException e) {
											e.printStackTrace();
											sentenceList = new java.util.ArrayList<>();
										}
									}

									for (int pos = 0; pos < targetItems.size(); ++pos) {
										TransferDetail oldItem = targetItems.get(pos);

										// 還原章節索引
										String oldTitle = TextSplitter.normalizeSentence(oldItem.getTaskId());
										int index = (int) oldItem.getTotalBytes();

										// A sentence matches when it contains the preceding clause
										// plus a comma plus the text, or the text plus a comma
										// plus the following clause, or equals the text. At index
										// 0 the lead part is empty, so any sentence containing the
										// text matches.
										if (oldTitle.length() != 0) {

											String leadItem = "";

											if (index > 0) leadItem = TextSplitter.normalizeSentence(itemList.get(index - 1)) + ",";

											String endItem = "";

											if (index + 1 < itemList.size()) endItem = "," + TextSplitter.normalizeSentence(itemList.get(index + 1));

											// 對照檔案內容
											int loc;

											// The first matching sentence wins; when none matches,
											// the label is left unchanged.
											for (loc = 0; loc < sentenceList.size(); ++loc) {

												String rec = sentenceList.get(loc);

												if (rec.contains(leadItem + oldTitle) || rec.contains(oldTitle + endItem) || rec.equals(oldTitle)) {

													// A label whose index already equals the sentence
													// number and whose text is the whole sentence stays
													// as it is. Otherwise it takes the sentence number
													// and text: with clause 2 a and clause 3 b, a label
													// b at 3 found in sentence 1 a,b becomes 1 with text
													// a,b.
													if (loc != index || rec.equals(oldTitle) == false) {
														oldItem.setTotalBytes(loc);
														oldItem.setTaskId(rec);

														// If LabelStore.exists reports the rewritten label
														// as present, it is marked deleted by its progress
														// value; otherwise its stored timing is updated.
														if (labelStore.exists(oldItem, userId)) {
															labelStore.markDeleted(Integer.toString(oldItem.getProgress()), userId);
														} else {
															labelStore.updateTiming(oldItem, userId);
														}
													}

													break;
												}
											}

										} else {
											// 無內容的標籤直接刪除
											labelStore.markDeleted(Integer.toString(oldItem.getProgress()), userId);
										}

									}

								}
							}

						}

					}

				}

			}

			// This runs outside the null and size checks, so a book with no labels or no chapters
			// is also marked done.
			NtlApplication.getInstance().markLabelTransferred(bookId, mediaType, holdId);

		}

	}

	/**
	 * Reports playing or paused, the current position and a fixed speed of 1 to the session.
	 * mediaPlayer must not be null when this is called.
	 */
	public void updateMediaSessionState() {
        int playerState;
		if(mediaPlayer.isPlaying()) {
		    playerState = PlaybackStateCompat.STATE_PLAYING;
        } else {
            playerState = PlaybackStateCompat.STATE_PAUSED;
        }
		
		int playbackSpeed = 1;
		PlaybackStateCompat.Builder pbstateBuilder = new PlaybackStateCompat.Builder();
		pbstateBuilder.setActions(playbackActions);
		pbstateBuilder.setState(playerState, mediaPlayer.getCurrentPosition(), playbackSpeed);
		
		mediaSession.setPlaybackState(pbstateBuilder.build());
	}

	/**
	 * A label's retryCount is its chapter index and totalBytes its start point: milliseconds for
	 * audio bookmarks, a sentence index for reconciled edot labels.
	 */
	public void playTagAt(int position) {
		TransferDetail label = (TransferDetail)this.tagAdapter.getItem(position);
	    playChapter(label.getRetryCount(), (int)label.getTotalBytes());
	}
	
	/**
	 * Both getters return 0 when there is no player.
	 */
	public int getCurrentPosition() {
        if(mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

	public int getDuration(){
        if(mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        return 0;
	}

	/**
	 * Pausing saves the position and speaks a prompt, the shorter one when doubleTapResume is set.
	 * Resuming prepares again and swallows any failure, seeks to pausePosition unless it is 0,
	 * then starts.
	 */
	@Override
	public void togglePlay() {
		if(mediaPlayer != null){
			if(mediaPlayer.isPlaying()){
				if (doubleTapResume) {
					NtlApplication.speak("暫停");
				} else {
					NtlApplication.speak("暫停，雙指點兩下繼續撥放");
				}
				mediaPlayer.pause();
				pausePosition = mediaPlayer.getCurrentPosition();
				playbackPaused = true;
				updatePlayIcon(true);
			} else {
				try {
					mediaPlayer.prepare();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				//如果播放過
				if (pausePosition!=0) mediaPlayer.seekTo(pausePosition);				
				mediaPlayer.start();
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer player) {
						setPlaybackSpeed(player);
					}
				});
				playbackPaused = false;
				updatePlayIcon(false);
			}
		}
	}

	@Override
	public void playPreviousChapter(int currentChapter) {
		// Creates the handler and a player when missing so isPlaying can be queried; a newly
		// created player reports not playing.
		if (handler == null) handler = new Handler();
		if (mediaPlayer==null) mediaPlayer = new MediaPlayer();
		
		boolean isPlaying = mediaPlayer.isPlaying();
		if (isPlaying) mediaPlayer.pause();
		
		// At the first chapter the move is refused with a spoken notice, and playback resumes
		// after 2.5 s if it was running.
		if (currentChapter==0) {
			NtlApplication.speak("已在本書第一個段落");
			
			if (isPlaying) {
				handler.postDelayed(new Runnable(){
					public void run() {
						if (mediaPlayer!=null) mediaPlayer.start();
					}
				}, 2500);
			}			
		} else {
			// Otherwise the player is stopped and released. 1.5 s later the audio dialog's index
			// moves back and the previous chapter starts at 0 ms, so audioDialog must exist by
			// then.
			stopPlayback();
			NtlApplication.speak("上一章節");
			handler.postDelayed(new Runnable(){
				public void run() {
					audioDialog.setChapterIndex(currentChapter-1);
					playAudioChapter(currentChapter-1, 0);
				}
			}, 1500);	
		}		
	}

	@Override
	public void playNextChapter(int currentChapter, boolean isManual) {
		if (handler == null) handler = new Handler();
		if (mediaPlayer==null) mediaPlayer = new MediaPlayer();
		boolean isPlaying = mediaPlayer.isPlaying();
		if (isPlaying) mediaPlayer.pause();
		
		// The last index is chapters.size()-1: with 10 chapters, 9 is refused and 8 moves to 9.
		if (currentChapter==chapters.size()-1) {
			NtlApplication.speak("已在本書最後一個段落");
			
			if (isPlaying) {										 					
				handler.postDelayed(new Runnable(){
					public void run() {
						if (mediaPlayer!=null) mediaPlayer.start();
					}
				}, 2500);
			}
		} else {
			// stopPlayback releases the player, so playAudioChapter in the posted runnable finds
			// mediaPlayer null and creates a new one.
			stopPlayback();			
			NtlApplication.speak("下一章節");
			handler.postDelayed(new Runnable(){
				public void run() {
					audioDialog.setChapterIndex(currentChapter+1);
					playAudioChapter(currentChapter+1, 0);	
				}
			}, 1500);
		}
	}

	@Override
	public void stopIfPlaying() {
		if(mediaPlayer!=null){
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
		}
	}	
	
	@Override
	public void stopPlayback() {
		if(mediaPlayer != null){	
			playbackPaused = true;
	    	updatePlayIcon(true);
			mediaPlayer.stop();
	    	updateMediaSessionState();
	    	mediaPlayer.release();
			mediaPlayer = null;			
		}
	}

	/**
	 * Shows the gesture and button help. Its two buttons store false or true under showMP3Help in
	 * the default preferences, which onCreate checks.
	 */
	public final void showHelpDialog() {
		SharedPreferences prefs = getSharedPreferences("status", Context.MODE_PRIVATE);			
		prefs.getString("sentenceOfForward", "3");
		prefs.getString("secOfForward", "5");
		
		final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);			
        new AlertDialog.Builder(this)
        .setTitle("操作提示")
        .setMessage(
    		"可透過左下角按鈕切換介面。\n" +
    		"雙指點兩下可暫停或繼續播放。\n" +
    		"雙指向左滑動可倒轉。\n" +
    		"雙指向右滑動可快轉。\n" +
    		"書籤按鈕及其他設定於右上角，返回章節列表頁於左上角，下排控制按鈕依序可以執行上一章節、倒轉、暫停或繼續播放、快轉、下一章節、語速調整。\n" +
			"章節列表頁右下角提供操作說明。\n" +
			"開啟VoiceOver/Talkback僅支援小按鈕介面。"
        )
        .setPositiveButton("不再提示", new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int i) {				
				defaultPrefs.edit().putBoolean("showMP3Help", false).apply();
			}
        })
        .setNegativeButton("下次提示", new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int i) {
				defaultPrefs.edit().putBoolean("showMP3Help", true).apply();			
			}
        }).show();      
	}

	// Gestures of CustomTouchView, as the help text gives them.
	@Override
	public void onTap() {
		togglePlay();
	}

	@Override
	public void onSwipeLeft() {
		rewind();
	}

	@Override
	public void onSwipeRight() {
		fastForward();
	}

	/**
	 * Closing the audio or reader dialog this way still runs its dismiss listener, so the last
	 * place is saved.
	 */
	@Override
	public void onSwipeDownLeft() {
		closeDialogs();
	}

	@Override
    public void showBigButton() {
    	ListenModeDialog dlg = new ListenModeDialog(this, mediaType);
    	dlg.show(); 
    }

	/**
	 * Labels are deleted and renamed using their progress value as the key; the list then reloads
	 * from storage.
	 */
	public void deleteTag(int position) {
		TransferDetail target = (TransferDetail)tagAdapter.getItem(position);
		if (target!=null) {
			LabelStore labelStore = new LabelStore();
			labelStore.markDeleted(String.valueOf(target.getProgress()), Session.getInstance().getUserId());
			tagAdapter.loadLabels();
			tagAdapter.notifyDataSetChanged();
		}
	}

	public void editTagName(int position) {
		final TransferDetail target = (TransferDetail)tagAdapter.getItem(position);
		if (target!=null) {			
			// cachePath is shown as the current name; when it is null or empty, a default name
			// fills the edit box.
			String oldTitle = "標籤";
			if (target.getCachePath()!=null && target.getCachePath().length()>0) {
				oldTitle = target.getCachePath();
			}
			final long tms = target.getTotalBytes();
			long min = tms/1000/60;
			long sec = tms/1000%60;

			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("編輯");
			dialog.setMessage("編輯標籤名稱");
			final EditText input=new EditText(this);
			input.setText(oldTitle);
			dialog.setView(input);

			dialog.setPositiveButton("儲存", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialogInterface, int id) {
					LabelStore labelStore = new LabelStore();
					labelStore.updateTitle(String.valueOf(target.getProgress()), input.getText().toString(), Session.getInstance().getUserId());
					tagAdapter.loadLabels();
					tagAdapter.notifyDataSetChanged();

				}
			});
			dialog.setNegativeButton("取消",null);
			dialog.show();
		}

	}

	/**
	 * PlaybackParams needs API 23, so older devices play at normal speed. The config is re-read on
	 * each call, so a rate of 1.5 gives 1.5x speed at the next prepare.
	 */
	public final void setPlaybackSpeed(MediaPlayer player){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			initTtsConfig();
			float rate = ttsConfig.getRate();
			player.setPlaybackParams(player.getPlaybackParams().setSpeed(rate));
		}
	}

	/**
	 * Styles each non-null button. true gives a light gray background, black text and the button's
	 * own text as description; false gives a black background, white text and a description with a
	 * fixed prefix.
	 */
	public final void setButtonsSelected(boolean isSelected, Button... items)
	{
		for(Button b : items)
		{
			if(b != null)
			{
				if (isSelected)
				{
					b.setBackgroundColor(Color.LTGRAY);
					b.setTextColor(Color.BLACK);
					b.setContentDescription(b.getText());
				}
				else
				{
					b.setBackgroundColor(Color.BLACK);
					b.setTextColor(Color.WHITE);
					b.setContentDescription("已選取" + b.getText());
				}
			}
		}
	}
}
