/*
 * Plays a chapter's media-overlay audio clip by clip and advances to the next spine item when the
 * clips run out. loadMedia parses a SMIL document into mediaList, and selectMedia points
 * mediaIndex at a chosen clip. playMedia either reuses the player when the audio source is
 * unchanged or builds a new one, then arms progressTask for the clip's length. When progressTask
 * fires, it plays the next clip or calls release and moves on through advanceSpread or turnPage.
 * release resets the player, the clip index, the playing flag and the buttons, while destroyed
 * stops queued tasks from doing more.
 */
package app.reader.popup;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.ralrelix.assetreader.R;
import com.ralrelix.domain.Asset;
import com.ralrelix.epub.domain.EpubMedia;
import com.ralrelix.newepub.MediaOverlayCallback;

import java.util.List;
import java.util.Map;

import smil.SmilParser;

public class MusicPlayerBar extends PopupWindow{
	public View rootView;
	public Handler clipHandler;
	public Runnable progressTask;
	public SeekBar volumeSeekBar;
	public MediaPlayer mediaPlayer;
	public ImageView stopBtn,playBtn;
	public final MediaOverlayCallback callback;
	public Handler autoFlipHandler;
	/**
	 * Clip bounds in milliseconds; their difference is the delay before progressTask fires, e.g.
	 * 2000 and 5500 give 3500 ms.
	 */
	public int clipBeginMs;
	public int clipEndMs;
	public Asset asset;
	public Map<String,String> hrefMap;
	public String baseUrl;
	/**
	 * Spine position of the document whose overlay is loaded; advanceSpread moves it forward one
	 * item at a time.
	 */
	public int nodeIndex;
	/**
	 * Resolved audio path the current player was opened with; playMedia compares it to decide
	 * whether to reuse the player.
	 */
	public String currentSrc;
	/**
	 * Set by a play tap and cleared by release or setPlaying; while it is true, loadMedia keeps
	 * the current list.
	 */
	public boolean playing=false;
	public int mediaIndex=0;
	public boolean destroyed=false;
	public List<EpubMedia> mediaList;

	public MusicPlayerBar(final Context context,Asset asset,Map<String,String> hrefMap, String baseUrl, MediaOverlayCallback callback) {
		super(context);
		rootView = View.inflate(context, R.layout.epub_music_player_bar, null);
		this.setContentView(rootView);
		this.callback = callback;
		autoFlipHandler = new Handler();
		
		this.asset=asset;
		this.hrefMap=hrefMap;
		this.baseUrl=baseUrl;
		stopBtn = (ImageView) rootView.findViewById(R.id.epubMusicStopBtn);
		playBtn = (ImageView) rootView.findViewById(R.id.epubMusicPlayBtn);
		volumeSeekBar = (SeekBar) rootView.findViewById(R.id.epubMusicSoundSeekBar);
		
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		volumeSeekBar.setProgress(volume);
		// The maximum is fixed at 15 steps, whatever the stream's own maximum is.
		volumeSeekBar.setMax(15);
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				// Flags 0 change the volume without showing the system volume panel.
				am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		});

		playBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If stopped, this resumes an existing player and re-arms the timer for a full
				// clip length, or else starts the clip at mediaIndex. If already playing, it only
				// restarts a paused player. Either way the popup closes.
				if(!isPlaying()){
					playing=true;
					playBtn.setVisibility(View.GONE);
					stopBtn.setVisibility(View.VISIBLE);
					if (mediaPlayer != null) {
						mediaPlayer.start();
						clipHandler.postDelayed(progressTask, (clipEndMs - clipBeginMs));
					}else if(mediaList!=null&&mediaList.size()>0){
						playMedia(mediaList.get(mediaIndex));
					}
				}else{
					if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
						mediaPlayer.start();
					}
				}
				dismiss();
			}
		});

		stopBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stop button only acts while playing; release puts mediaIndex back to 0, so
				// the next play starts at the first clip.
				if(isPlaying()){
					release();
					dismiss();
				}
			}
		});

		progressTask = new Runnable() {
			@Override
			public void run() {
				if(mediaPlayer == null) return;
				if(destroyed) return;
				try {
					// With three clips, index 1 moves to clip 2; at index 2 it releases and asks
					// the callback whether the next spine item can play on the same spread.
					if(mediaList.size()-1>mediaIndex){
						mediaIndex++;
						playMedia(mediaList.get(mediaIndex));
					}else{
						release();
						boolean b = callback.canPlaySpreadAnotherPage(nodeIndex);
						if(b){
							advanceSpread();
						}else{
							turnPage();
						}
					}
				} catch (Exception e) {
					e.toString();
				}
			}
			
		};
		clipHandler = new Handler();
	}
	
	public void destroy(){
		destroyed=true;
		release();
		// Nulled after release, so release's removeCallbacks still cancels the real task.
		progressTask=null;
	}
	
	public List<EpubMedia> getMediaList() {
		return mediaList;
	}

	public boolean isPlaying(){
		return playing;
	}
	
	public final void advanceSpread(){
		if(destroyed) return;
		
		int size = asset.getOpf().getSpineItems().size();
		// With 10 spine items, nodeIndex 9 does nothing. Otherwise the next item's overlay is
		// loaded, and after 1500 ms a simulated play tap starts it from clip 0.
		if(size>nodeIndex+1){
			nodeIndex++;
			loadMedia(hrefMap.get(asset.getOpf().getSpineItems().get(nodeIndex)));
			autoFlipHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(destroyed) return;
					playBtn.performClick();
				}
			}, 1500);
		}
	}
	
	public final void loadMedia(String mediaSmile){
		//重新加载时，如果不是新的文档，不用重复加载mediaoverlay,否则会从头开始播放
		if(!playing){
			try {
				mediaList = SmilParser.parse(baseUrl+mediaSmile);
			} catch (Exception e) {
				e.getMessage();
			}
		}
	}

	public void setPlaying(boolean playing) {
		this.playing=playing;
	}
	
	public void selectMedia(EpubMedia media){
		nodeIndex=media.getNodeIndex();
		loadMedia(media.getMediaSmile());
		// Matches on each clip's text source against the media id; if nothing matches, mediaIndex
		// is unchanged.
		for(int i=0;i<mediaList.size();i++){
			if(mediaList.get(i).getTextSrc().equals(media.getId())){
				mediaIndex=i;
				break;
			}
		}
	}
	
	public void playMedia(final EpubMedia media){
		
		String src = null;
		if (media != null && media.getSrc() != null) {
			String srcStr = media.getSrc();
			// A "../audio/a.mp3" source becomes baseUrl+"/audio/a.mp3"; src stays null if the
			// media or its source is missing.
			src = baseUrl+srcStr.replace("..", "");;
		}
		// With the same source there is no reload and no seek; playback continues from the current
		// position under the new clip bounds. The pending timer is removed first so only one runs.
		if (this.currentSrc!=null && currentSrc.equals(src)) {
			clipBeginMs=media.getClipBeginWithMs();
			clipEndMs=media.getClipEndWithMs();
			callback.showMediaOverlay(media.getTextSrc());
			if (!mediaPlayer.isPlaying()) {
				mediaPlayer.start();
			}
			clipHandler.removeCallbacks(progressTask);
			clipHandler.postDelayed(progressTask, (clipEndMs - clipBeginMs));
			callback.updateMediaBtn();
		} else {
			// Only the player is released, so the clip index and the playing state carry on.
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				try {
					currentSrc = src;
					mediaPlayer.setDataSource(src);
					clipBeginMs=media.getClipBeginWithMs();
					clipEndMs=media.getClipEndWithMs();
					mediaPlayer.prepare();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Seeks to the clip start, arms the timer, starts playback and highlights
						// the clip's text.
						mediaPlayer.seekTo(clipBeginMs);
						clipHandler.postDelayed(progressTask, (clipEndMs - clipBeginMs));
						if (!mediaPlayer.isPlaying()) {
							mediaPlayer.start();
						}
						callback.showMediaOverlay(media.getTextSrc());
					}
				});
			}
		}
	}
	
	public void release(){
		if(mediaPlayer != null){
			// Stops and frees the player, cancels the timer, clears the overlay highlight and
			// resets all playback state and buttons.
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (clipHandler != null) {
			clipHandler.removeCallbacks(progressTask);
		}
		clipBeginMs=0;
		clipEndMs=0;
		callback.cancelMediaOverlay();
		this.currentSrc=null;
		playing=false;
		this.mediaIndex=0;
		playBtn.setVisibility(View.VISIBLE);
		stopBtn.setVisibility(View.GONE);
		callback.updateMediaBtn();
	}
	
	public void turnPage() {
		if(destroyed) return;
		// Turns the visible page first, then loads the next spine item's overlay.
		callback.turnToNextPage();
		advanceSpread();
	}
}
