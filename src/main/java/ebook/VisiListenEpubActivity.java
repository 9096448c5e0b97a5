/*
 * Reads a book aloud sentence by sentence on top of the NewEpubActivity page view. onCreate reads
 * the start sentence, book path, TTS preference and step size, shows either the big-button layout
 * or the small controls, then two seconds later builds the player with initPlayer and plays
 * startIndex; the back button is enabled only after four seconds. The player asks loadSentences
 * for each chapter's text, which is read through the DRM helper or from disk, stripped of HTML and
 * split into sentences, and it reports pause changes through updatePlayButton. addBookmark and
 * saveBookmarkPosition store the player's chapter and sentence indexes and then start a sync.
 */
package ebook;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.pagecache.PageCache;

import com.ralrelix.domain.AbstractDRMHelper;
import com.ralrelix.newepub.NewEpubActivity;
import com.ralrelix.newepub.NewEpubView;

import ebook.player.CReaderTtsPlayer;
import ebook.player.PlayerController;
import ebook.player.VoiceTtsPlayer;

import sync.SyncManager;

import app.welderia.FileUtils;
import org.apache.commons.codec.digest.DigestUtils;
import app.welderia.TextSplitter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.download.MediaItem;
import app.download.Session;

import module.TTSCustomTouchView;

import annotation.db.EbookViSiLabelDao;

import model.SentenceBookmark;

import tw.edu.galverex.viis.ntl_vilib.NtlApplication;
import tw.edu.galverex.viis.ntl_vilib.R;

import app.library.LastPlaceDao;

public class VisiListenEpubActivity extends NewEpubActivity {
    public static final String TAG = "VisiReaderActivity";

    public PlayerController player;
    private final Handler playerHandler = new Handler();

    public TTSCustomTouchView ttsView;
    public ImageView nextButton;
    public ImageView previousButton;
    public ImageView playButton;
    public ImageView rewindButton;
    public ImageView fastForwardButton;
    public LinearLayout smallButtonZone;

    public boolean accessibilityEnabled;
    public SeekBar volumeSeekBar;
    public TextView volumeText;
    public float volume;

    public int sentenceIndex;
    public int forwardSentences;
    public int layoutType;
    public String bookPath;
    public boolean nativeTts;
    public int pageIndex;

    public final void initPlayer() {
        player = new PlayerController();
        // The voice player is used only on API 26 or later, when the application-wide TextToSpeech
        // exists and the isNativeTts preference is true; otherwise CReaderTtsPlayer is used. Both
        // anonymous subclasses route chapter loading to loadSentences and pause changes to
        // updatePlayButton.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && NtlApplication.textToSpeech != null && nativeTts) {
            player.setPlayer(new VoiceTtsPlayer(this, ttsView) {

                @Override
                public List<String> loadChapter(int chapterIndex) {
                    return VisiListenEpubActivity.this.loadSentences(chapterIndex);
                }

                @Override
                public void updatePauseState(boolean isPause) {
                    updatePlayButton(isPause);
                }
            });
        } else {
            player.setPlayer(new CReaderTtsPlayer(this, ttsView) {

                @Override
                public List<String> loadChapter(int chapterIndex) {
                    return VisiListenEpubActivity.this.loadSentences(chapterIndex);
                }

                @Override
                public void updatePauseState(boolean isPause) {
                    updatePlayButton(isPause);
                }
            });
        }

        // The player starts at the sentence passed in the intent and its step is the
        // forwardSentences preference.
        player.setItemIndex(sentenceIndex);
        player.setStep(forwardSentences);
        // The chapter count: 10 item paths give 10, so nextChapter ends the book after the last one.
        player.setChapterCount(asset.getOpf().getGuideItems().size());

    }

    public boolean isAccessibilityEnabled() {
        return accessibilityEnabled;
    }

    public void openSettingsDrawer() {
        mDrawerLayout.openDrawer(settingDrawerView);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back button stays disabled until the four-second runnable below enables it again.
        backBtn.setEnabled(false);
        // The extra must be present: casting a missing value yields null, and unboxing it throws.
        sentenceIndex = (Integer)getIntent().getExtras().get("sentence");
        bookPath = getIntent().getExtras().getString("bookPath");
        SharedPreferences isNativeTtsPreferences = getSharedPreferences("TTS_PITCH_SETTING", MODE_PRIVATE);
        nativeTts = isNativeTtsPreferences.getBoolean("isNativeTts", false);
        ((NtlApplication) getApplication()).resetQueue("EPUB閱讀器聆聽模式");
        SharedPreferences preferences = getSharedPreferences("status", MODE_PRIVATE);
        // The preference is stored as a string; the default "3" gives a step of 3, and a
        // non-numeric value makes parseInt throw.
        forwardSentences = Integer.parseInt(preferences.getString("sentenceOfForward", "3"));
        layoutType = preferences.getInt("readLayoutType", 0);
        View topBarZone = findViewById(R.id.epub_reader_top_bar_zone);
        ((RelativeLayout) findViewById(R.id.visiPlayLayout)).setVisibility(View.VISIBLE);

        ttsView = (TTSCustomTouchView) findViewById(R.id.ttsCustomView);
        ttsView.setFocusable(true);
        ttsView.requestFocus();
        smallButtonZone = (LinearLayout)findViewById(R.id.listen_small_button_zone);
        // In big-button mode initControls is never called, so the button, seek bar and text fields
        // stay null; updatePlayButton checks playButton for null for this reason.
        if (layoutType == getResources().getInteger(R.integer.item_big_button)) {
            topBarZone.setVisibility(View.INVISIBLE);
            ttsView.setFromBigButton(true);
            smallButtonZone.setVisibility(View.GONE);
        }else{
            initControls();
        }

        // Posted on the playerHandler field so onDestroy can cancel it if the activity closes
        // within the two seconds; startIndex comes from the base activity.
        playerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initPlayer();
                if (player != null) player.playChapter(startIndex);
            }
        }, 2000);

        // Runs on its own Handler at four seconds, after the player has been started at two.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backBtn.setEnabled(true);
            }
        }, 4000);


    }

    public final void initControls(){
        smallButtonZone.setVisibility(View.VISIBLE);

        playButton = (ImageView) findViewById(R.id.btn_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap toggles between playing and paused; the icon follows through
                // updatePauseState calling updatePlayButton.
                if (player != null) player.togglePause(true);
            }


        });

        fastForwardButton = (ImageView) findViewById(R.id.btn_fast_forward);
        fastForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) player.fastForwardPlayer();

            }
        });

        rewindButton = (ImageView) findViewById(R.id.btn_fast_rewind);
        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) player.rewind();

            }
        });

        nextButton = (ImageView) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) player.nextChapter(true);
            }
        });

        previousButton = (ImageView) findViewById(R.id.btn_previous);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) player.previousChapter();
            }
        });

        final DecimalFormat decimalFormat = new DecimalFormat("0.0");
        volumeText = (TextView) findViewById(R.id.txt_volume);

        // volume is never assigned in this class, so it stays at its float default of 0 and the
        // bar starts at progress 0.
        int volumeProgress = Math.round(volume);

        volumeSeekBar = (SeekBar) findViewById(R.id.volumeSeekBar);
        // Progress 0 to 20 maps to 0.0 to 2.0 in the label: progress 13 gives 13 / 10 = 1.3, shown
        // as "1.3" followed by the suffix.
        volumeSeekBar.setMax(20);
        volumeSeekBar.setProgress(volumeProgress);
        volumeSeekBar.invalidate();
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user update the label; the initial setProgress above leaves it
                // untouched.
                if (fromUser) {
                    float f = progress / 10.0f;
                    volumeText.setText(decimalFormat.format(f) + "倍");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the player is toggled again after a 3.5 second delay, then
                // onVolumeChanged runs and an announcement is spoken.
                player.toggleAfterDelay(3500);
                seekBar.getProgress();
                float volumeSel = volume;

                onVolumeChanged();
                NtlApplication.speak("語速調整為 ");
            }
        });

    }

    public final void onVolumeChanged() {
    }

    @Override
    public void onClickBookmarkBtn(View view) {
        addBookmark();
    }

    @Override
    public void onResume() {
        super.onResume();
        AccessibilityManager a11yManager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        // The flag is refreshed on every resume, so isAccessibilityEnabled reflects the setting
        // from the last time the activity came to the front.
        accessibilityEnabled = a11yManager.isEnabled();
        a11yManager.isTouchExplorationEnabled();
    }

    @Override
    public void onDestroy() {
        // the player is only created two seconds after onCreate
        playerHandler.removeCallbacksAndMessages(null);
        // The player is null if the activity closes before the delayed start ran, hence the check.
        if (player != null) player.stopPlayer();
        NtlApplication.speak("已離開");
        super.onDestroy();
    }

    public final void releaseResources() {
    }

    /**
     * The player must already exist, so this only works after the delayed start has run.
     */
    public void addBookmark() {
        String userId = Session.getInstance().getUserId();

        player.toggleAfterDelay(1500);
        SentenceBookmark bookmark = new SentenceBookmark();
        bookmark.bookSerialId = asset.getSerialId();
        bookmark.itemIndex = String.valueOf(player.getChapterIndex());
        bookmark.sentence = player.getItemIndex();
        // The preview is the text of the current sentence, taken from the player's playlist at its
        // item index.
        bookmark.previewText = player.getPlaylist().get(player.getItemIndex());

        bookmark.mediaType = "ebook";
        bookmark.userId = userId;
        bookmark.prepare();
        EbookViSiLabelDao bookmarkDao = new EbookViSiLabelDao();
        // A failed insert is taken to mean the label already exists, and the row is updated
        // instead.
        if (!bookmarkDao.insertViSiLabel(bookmark))
            bookmarkDao.updateViSiLabel(bookmark);
        Toast.makeText(this, "新增標籤", Toast.LENGTH_LONG).show();
        SyncManager.getInstance().sync();
    }

    public void updatePlayButton(boolean isPause) {
        if (isPause) {
            if (playButton != null)
                playButton.setImageResource(R.drawable.ic_listen_play);
        } else {
            if (playButton != null)
                playButton.setImageResource(R.drawable.ic_listen_pause);
        }

    }

    public void saveBookmarkPosition() {
        boolean update = false;
        LastPlaceDao lastPlaceDao = new LastPlaceDao();
        // The lookup uses the plain user id, while the stored MediaItem below carries the MD5 hex
        // of that id.
        if (lastPlaceDao.findLatestActive(asset.getId(), "ebook", null, Session.getInstance().getUserId()) != null) {
            update = true;
        }

        String userId = DigestUtils.md5Hex(Session.getInstance().getUserId().getBytes());
        // Chapter index and sentence index locate the spot; the offset is always 0.0.
        MediaItem latestPlace = new MediaItem(asset.getId(), player.getChapterIndex(), null, "ebook", 0.0d, player.getItemIndex(), userId);
        if (!update) {
            if (lastPlaceDao.insert(latestPlace))
                SyncManager.getInstance().sync();
        } else if (lastPlaceDao.update(latestPlace))
            SyncManager.getInstance().sync();
    }

    /**
     * Tries the left slot first, then the right one; if that is also empty the page after it is
     * used. Example: left 4 empty, right 5 empty, so page 6 is used.
     */
    public NewEpubView getCurrentEpubView() {
        int currentIndex = currentLeftPosition;
        if (pageList.get(currentLeftPosition) == null) {
            currentIndex = currentRightPosition;
        }

        NewEpubView epubView;
        if (pageList.get(currentIndex) != null) {
            epubView = getEpubViewByPageObject(pageList.get(currentIndex));
        } else {
            epubView = getEpubViewByPageObject(pageList.get(currentIndex + 1));
        }
        return epubView;
    }

    public AbstractDRMHelper getDrmHelper() {
        return drmHelper;
    }

    /**
     * Returns an empty list whenever no text is found. EPUB chapters are read from the URL-decoded
     * guide path under the OPF root; other books read a .txt twin under fulltext/, so
     * "chap1.xhtml" becomes "fulltext/chap1.txt".
     */
    public final List<String> loadSentences(int chapterIndex) {
        List<String> sentences = new ArrayList<String>();
        if (isEpub) {
            String chapter = asset.getOpf().getGuideItems().get(chapterIndex);
            try {
                chapter = URLDecoder.decode(chapter, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            byte[] chapterData;
            String chapterStr = null;
            try {
                chapterData = getDrmHelper().convertFile(PageCache.tag, getOpfRoot() + chapter).getData();
                // The bytes are decoded with the platform default charset.
                chapterStr = new String(chapterData);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // fall back to the plain file when the DRM helper gives no html
            if (TextUtils.isEmpty(chapterStr) || !chapterStr.contains("html")) {
                chapterData = FileUtils.readBytes(new File(getOpfRoot() + chapter));
                chapterStr = new String(chapterData);
            }
            if (!TextUtils.isEmpty(chapterStr)) {
                // Only the text between the end of head and the end of body is spoken; without a
                // head tag the slice starts at 0, and without a closing body tag nothing is split
                // and the list stays empty.
                int startIdx = chapterStr.indexOf("</head>");
                int endIdx = chapterStr.indexOf("</body>");
                if (endIdx > -1) {
                    String body = chapterStr.substring(Math.max(startIdx, 0), endIdx);
                    // Html.fromHtml drops the markup so that only readable text reaches the
                    // sentence splitter.
                    body = Html.fromHtml(body).toString();

                    sentences = TextSplitter.splitSentences(body);
                }
            }
        } else {
            String chapter = asset.getOpf().getGuideItems().get(chapterIndex);
            // A path with no dot gives -1 here and the substring below throws.
            int index = chapter.lastIndexOf(".");
            String textPath = chapter.substring(0, index) + ".txt";

            File textFile = new File(getOpfRoot() + "fulltext/" + textPath);

            if (textFile.exists()) {
                byte[] chapterData = null;
                try {
                    chapterData = getDrmHelper().convertFile(PageCache.tag, textFile.getAbsolutePath()).getData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (chapterData != null) {
                    sentences = TextSplitter.splitSentences(new String(chapterData));
                }
            }

        }
        return sentences;
    }
    /**
     * Delegates to turnPage with the same page, offset and animation flag.
     */
    public void goToPage(int toPage, int offset, boolean animating) {
        turnPage(toPage, offset, animating);
    }
    public String pendingText = "";
}
