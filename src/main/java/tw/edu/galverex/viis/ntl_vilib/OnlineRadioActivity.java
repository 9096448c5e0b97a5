/*
 * Runs one online radio channel screen: it fetches the channel's program list, streams the first
 * playable program through a MediaPlayer, and polls a listener count. Tapping play calls
 * startPlayback, and the program's audio address and start offset go as a message to
 * playbackHandler on the main thread, which prepares and starts the player. Each played program
 * sets a one-shot timer that reloads the list at the time the record gives and restarts playback,
 * plus a repeating timer that refreshes the listener count. The timers, the player and the playing
 * flag are shared state, and releasePlayer or stopAll must cancel them before a channel switch or
 * teardown.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.download.ResourceRecord;
import app.download.Session;
import app.task.PodcastListTask;
import app.task.ProgramListTask;
import app.task.TaskCallback;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The drawer base class supplies drawerLayout, loggedIn and the login and drawer helpers used
 * here; views are bound only after login succeeds.
 */
public class OnlineRadioActivity extends BaseDrawerActivity {

    /**
     * Channel index taken from the intent's "position" extra; it must be 0, 1 or 2 because
     * refreshUi indexes channelTitles with it. It is also passed to both list tasks.
     */
    private int position = 0;

    private String[] channelTitles = {"即時新聞臺", "兒童/青少年臺", "一般大眾臺"};

    private TextView titleView;
    private TextView bookNameView;
    private TextView onlineNumView;
    private ImageView playPauseView;
    private Button newsButton;
    private Button favoriteButton;
    private Button downloadButton;
    private Button programListButton;
    private ProgressDialog progressDialog;

    /**
     * Id of the current program's book, read from the record's name; it stays null until a list
     * arrives, and the news, favorite and download buttons need it.
     */
    private String currentBookId;
    /**
     * Latest program list; startPlayback does nothing while it is null or empty, so the play
     * button has no effect until loadBookInfo or a scheduled reload fills it.
     */
    private List<ResourceRecord> programList;

    private MediaPlayer mediaPlayer;
    private Timer playTimer;
    private Timer scheduleTimer;
    private Timer listenerTimer;
    /**
     * True only once the player has been prepared and started; releasePlayer and failed starts
     * reset it, and the play button uses it to choose stop or start.
     */
    private boolean playing = false;
    /**
     * Held in a field so the repeating listener timer can cancel a request that is still running
     * before it starts the next one.
     */
    private PodcastListTask listenerCountTask;

    // 延遲跳轉（單位：秒）
    private void seekAfterDelay(final int seconds) {
        // Returns at once when nothing is playing, because pausing and seeking a stopped or
        // released player would fail.
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) return;

        mediaPlayer.pause(); // 暫停播放，準備跳轉

        // 延遲 1.5 秒後執行跳轉
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    int currentPos = mediaPlayer.getCurrentPosition();
                    // Offset in milliseconds: with the player at 2000 ms and seconds = 90, the
                    // target is 92000 ms.
                    int seekTo = currentPos + seconds * 1000;

                    // The target is clamped to the length: if the length is 60000 ms, a 92000 ms
                    // target seeks to 60000. If the length is zero or less, no seek is done and
                    // playback simply resumes.
                    if (seekTo <= mediaPlayer.getDuration()) {
                        mediaPlayer.seekTo(seekTo);
                    } else if (mediaPlayer.getDuration() > 0) {
                        mediaPlayer.seekTo(mediaPlayer.getDuration());
                    }

                    mediaPlayer.start(); // 繼續播放
                }
            }
        }, 1500); // 1500 毫秒 = 1.5 秒
    }

    /**
     * Builds a new task for the current channel on each call, so it can run again on every timer
     * tick. The first record's version value is shown as the listener count, and an empty result
     * leaves the old text in place.
     */
    private void loadListenerCount() {
        listenerCountTask = new PodcastListTask(this, position);
        listenerCountTask.setCallback(new TaskCallback() {
            @Override
            public void onComplete() {
                List<ResourceRecord> items = listenerCountTask.getItems();
                if (items == null || items.size() == 0) return;
                if (onlineNumView != null) {
                    onlineNumView.setText("線上收聽人數：" + items.get(0).getVersion());
                }
            }
        });

        listenerCountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the channel's program list. The first record supplies the book id, the listener
     * count (its version) and the displayed book name (its url). An empty result keeps the old
     * list and id.
     */
    private void loadBookInfo() {
        final ProgramListTask task = new ProgramListTask(this, position);
        task.setCallback(new TaskCallback() {
            @Override
            public void onComplete() {
                programList = task.getPrograms();
                if (programList == null || programList.size() == 0) return;

                currentBookId = programList.get(0).getName();

                onlineNumView.setText("線上收聽人數：" + programList.get(0).getVersion());
                bookNameView.setText(programList.get(0).getUrl());
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    /**
     * Binds views and click handlers, then calls refreshUi, which loads the channel's data. The
     * callers run it once, after login, when titleView is still null.
     */
    private void bindViews() {
        titleView = findViewById(R.id.radio_title);
        bookNameView = findViewById(R.id.online_book_name);
        onlineNumView = findViewById(R.id.online_num);
        playPauseView = findViewById(R.id.btn_play_pause);

        playPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled for the two seconds the wait dialog shows, so quick
                // repeated taps cannot start and stop playback in the same moment.
                playPauseView.setEnabled(false);

                String msg;
                if (playing) {
                    stopAll();
                    updatePlayIcon(true);
                    msg = "停止播放中";
                } else {
                    startPlayback();
                    updatePlayIcon(false);
                    msg = "開始播放中";
                }

                // Each tap makes a new dialog and replaces the field; the delayed task below
                // dismisses whichever dialog the field refers to when it runs.
                progressDialog = new ProgressDialog(OnlineRadioActivity.this);
                progressDialog.setTitle(msg);
                progressDialog.setMessage("請稍候");
                progressDialog.show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        playPauseView.setEnabled(true);
                    }
                }, 2000);
            }
        });

        newsButton = findViewById(R.id.btn_get_news);
        newsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(currentBookId)) return;
                Intent intent = new Intent();
                intent.putExtra("titleId", currentBookId);
                intent.setClass(OnlineRadioActivity.this, NewspaperDetailPage.class);
                startActivity(intent);
            }
        });

        favoriteButton = findViewById(R.id.btn_add_favorite);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(currentBookId)) {
                    // The shelf callback reports either a removal or an addition. On failure the
                    // label keeps the state the book was in before the toggle.
                    LibraryNavigator.toggleBookOnShelfWithCallback(OnlineRadioActivity.this, currentBookId, new LibraryNavigator.ShelfCallback() {
                        @Override
                        public void onBookRemoved(boolean success) {
                            if (success) {
                                favoriteButton.setText("加入書架");
                            } else {
                                favoriteButton.setText("已加入書架");
                            }
                        }

                        @Override
                        public void onBookAdded(boolean success) {
                            if (success) {
                                favoriteButton.setText("已加入書架");
                            } else {
                                favoriteButton.setText("加入書架");
                            }
                        }
                    });
                } else {
                    showAlert("無此書");
                }
            }
        });

        downloadButton = findViewById(R.id.btn_download);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(currentBookId)) return;
                Intent intent = new Intent();
                intent.putExtra("bookId", currentBookId);
                intent.setClass(OnlineRadioActivity.this, SearchBookContentPage.class);
                startActivity(intent);
            }
        });

        programListButton = findViewById(R.id.btn_program_list);
        programListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Only channels 1 and 2 pass a schedule page; channel 0 sends a null "programUrl"
                // extra.
                intent.putExtra("programUrl", position == 1 || position == 2 ? "http://library.example/podcastSchedul.html" : null);
                intent.setClass(OnlineRadioActivity.this, ProgramListActivity.class);
                startActivity(intent);
            }
        });

        refreshUi();
    }

    /**
     * Unlike releasePlayer, this also cancels the list-reload timer, so no scheduled reload can
     * restart playback after the user stops it or the screen closes.
     */
    private void stopAll() {
        releasePlayer();
        if (scheduleTimer != null) {
            scheduleTimer.cancel();
            scheduleTimer.purge();
            scheduleTimer = null;
        }
    }

    /**
     * Clears the flag, stops and frees the player, and cancels the play and listener timers, but
     * leaves the reload timer alone. The reload task calls this first and then plays again.
     */
    private void releasePlayer() {
        playing = false;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (playTimer != null) {
            playTimer.cancel();
            playTimer.purge();
            playTimer = null;
        }
        if (listenerTimer != null) {
            listenerTimer.cancel();
            listenerTimer.purge();
            listenerTimer = null;
        }
    }

    /**
     * A record whose hash field is non-empty is treated as a message to show instead of playing;
     * the icon reset is posted because this path also runs from the reload callback.
     */
    private void startPlayback() {
        if (programList == null || programList.size() == 0) return;
        if (!TextUtils.isEmpty(programList.get(0).getHash())) {
            showAlert(programList.get(0).getHash());
            playing = false;
            playPauseView.post(new Runnable() {
                @Override
                public void run() {
                    updatePlayIcon(true);
                }
            });
            return;
        }

        playTimer = new Timer();
        // playProgram runs for every record in order. Each call sends a play message and replaces
        // the reload and listener timers, so the handler resets the player for each message, and
        // the last record with an audio address is the one left playing.
        for (int i = 0; i < programList.size(); i++) {
            programList.get(i).getName();
            programList.get(i).getVersion();
            programList.get(i).getMimeType();
            programList.get(i).getSize();
            programList.get(i).getModifiedTime();
            programList.get(i).getHash();
            playProgram(i);
        }
    }

    /**
     * The flag gives the state the button leads to: true shows the play icon, meaning playback is
     * stopped, and false shows the stop icon.
     */
    private void updatePlayIcon(boolean paused) {
        if (paused) {
            playPauseView.setImageResource(R.drawable.ic_radio_play);
            playPauseView.setContentDescription("播放");
        } else {
            playPauseView.setImageResource(R.drawable.ic_radio_pause);
            playPauseView.setContentDescription("停止");
        }
    }

    /**
     * Any earlier reload timer is cancelled first, so only one reload is pending. A date already
     * in the past makes Timer run the task at once.
     */
    private void scheduleRefresh(Date date) {
        if (scheduleTimer != null) {
            scheduleTimer.cancel();
        }
        scheduleTimer = new Timer();
        try {
            scheduleTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer thread posts the reload to playbackHandler, so the player release
                    // and the new list task start on the main thread.
                    playbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                    releasePlayer();
                    final ProgramListTask task = new ProgramListTask(OnlineRadioActivity.this, position);
                    task.setCallback(new TaskCallback() {
                        @Override
                        public void onComplete() {
                            programList = task.getPrograms();
                            startPlayback();
                        }
                    });
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                }
            }, date);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats loadListenerCount every two minutes, starting 500 ms after this call. The tick runs
     * on the timer's own thread and cancels an unfinished request before it starts a new one.
     */
    private void scheduleListenerRefresh() {
        if (listenerTimer != null) {
            listenerTimer.cancel();
        }
        listenerTimer = new Timer();
        try {
            listenerTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (listenerCountTask != null &&
                            listenerCountTask.getStatus() != AsyncTask.Status.FINISHED) {
                        listenerCountTask.cancel(true);
                    }
                    loadListenerCount();
                }
            }, 500, 2 * 60 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-cancelable dialog with one button; both the play refusal message and the playback
     * error go through it.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton("確定", null);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * The record's fields are read by role: size is the start offset in seconds, the mime-type
     * field holds the stream address, and the modified time is the reload delay in seconds.
     */
    private void playProgram(int idx) {
        long seekSeconds = programList.get(idx).getSize();
        String mp3Uri = programList.get(idx).getMimeType();
        long reloadDelay = programList.get(idx).getModifiedTime();

        final long now = Calendar.getInstance().getTimeInMillis();
        // reloadDelay is read as seconds from now until the next list reload; a value of 300
        // schedules the reload five minutes ahead (now + 300000 ms).
        final long nextUpdateTime = now + reloadDelay * 1000;

        // Each played program becomes the current book, so the favorite, news and download actions
        // follow the last program started.
        currentBookId = programList.get(idx).getName();
        // The favorite state is checked against the session's patron record, and it is false when
        // not logged in or when no record is loaded.
        final boolean isFavorite = LibraryNavigator.isLoggedIn() &&
                Session.getInstance().getPatronRecord() != null &&
                Session.getInstance().getPatronRecord().containsBook(currentBookId);

        // The label is posted to the button because this method can run from a list task callback,
        // not only from a click.
        if (favoriteButton != null) {
            favoriteButton.post(new Runnable() {
                @Override
                public void run() {
                    if (isFavorite) {
                        favoriteButton.setText("已加入收藏");
                    } else {
                        favoriteButton.setText("加入收藏");
                    }
                }
            });
        }

        // With no audio address, the method returns before any play message or timer, so the list
        // is not reloaded on a schedule for such a record.
        if (TextUtils.isEmpty(mp3Uri)) return;

        // The offset is narrowed to int for the bundle; what = 1 is the only message code
        // playbackHandler acts on.
        Message msg = new Message();
        msg.what = 1;
        Bundle bundle = new Bundle();
        bundle.putString("mp3Uri", mp3Uri);
        bundle.putInt("seekToSeconds", (int)seekSeconds);
        msg.setData(bundle);
        playbackHandler.sendMessage(msg);

        scheduleRefresh(new Date(nextUpdateTime));
        scheduleListenerRefresh();
    }

    /**
     * Shows the title and buttons for the channel. Channel 0 shows only the news button, and the
     * others show favorite, download and program list. It then stops everything and reloads the
     * list for the new channel.
     */
    private void refreshUi() {
        titleView.setText(channelTitles[position]);

        if(position == 0) {
            newsButton.setVisibility(View.VISIBLE);
            favoriteButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            programListButton.setVisibility(View.GONE);
        } else {
            newsButton.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.VISIBLE);
            favoriteButton.setText("加入收藏");
            downloadButton.setVisibility(View.VISIBLE);
            programListButton.setVisibility(View.VISIBLE);
        }

        playing = false;
        updatePlayIcon(true);
        stopAll();
        loadBookInfo();

    }

    /**
     * Reuses the running screen for a channel chosen elsewhere. It binds views once, after login
     * if needed, and resets the UI only when the channel actually changes, so the same channel
     * keeps playing.
     */
    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        final int newPosition = intent.getExtras().getInt("position", 0);

        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END)) {
            closeDrawer();
        }

        if (loggedIn) {
            if (titleView == null) {
                bindViews();
            }
            if (position != newPosition) {
                position = newPosition;
                refreshUi();
            }
        } else {
            showLogin(new LoginCallback() {
                @Override
                public void onLoginResult(boolean success) {
                    if (success) {
                        if (titleView == null) {
                            bindViews();
                        }
                        if (position != newPosition) {
                            position = newPosition;
                            refreshUi();
                        }
                    }
                }
            });
        }
    }

    /**
     * Sets up the layout and toolbar, reads the initial channel from the intent, and defers view
     * binding, and so all data loading, until login succeeds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_online_radio);
        initViews();

        String title = getResources().getString(R.string.btn_broadcast);
        setToolbarTitle(title);
        ((NtlApplication)getApplication()).resetQueue(title);

        position = getIntent().getExtras().getInt("position", 0);

        if (loggedIn) {
            bindViews();
        } else {
            showLogin(new LoginCallback() {
                @Override
                public void onLoginResult(boolean success) {
                    if (success) {
                        bindViews();
                    }
                }
            });
        }
    }

    /**
     * Frees the player and cancels all three timers so no timer or message keeps using this
     * activity after it is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopAll();
    }

    /**
     * Returns false for every item, including the two it handles.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                openRadioList();
                break;

            case R.id.home_icon:
                openDrawer();
                break;
        }

        return false;
    }

    /**
     * Back first closes an open end-side drawer; otherwise it goes to the radio list instead of
     * the previous screen.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END)) {
            closeDrawer();
        } else {
            openRadioList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Finishes this activity after starting the radio list, so the player is released through
     * onDestroy and does not stay in the back stack.
     */
    private void openRadioList() {
        Intent intent = new Intent();
        intent.putExtras(new Bundle());
        intent.setClass(this, RadioListItemActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Created with the main thread's looper when the activity is built, so player setup, listeners
     * and UI calls all run on that thread.
     */
    private Handler playbackHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what != 1) return;

            try {
                Bundle data = msg.getData();
                final Uri mp3Uri = Uri.parse(data.getString("mp3Uri"));

                final int seekToSeconds = data.getInt("seekToSeconds");
                // One player is reused across play messages; reset returns it to the idle state so
                // a new data source can be set.
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                }

                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(OnlineRadioActivity.this, mp3Uri);
                mediaPlayer.prepareAsync();
                // The playing flag is set only here, once preparation finishes; a start offset
                // above zero then goes to seekAfterDelay, which waits 1.5 seconds before seeking.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        playing = true;
                        player.start();

                        if (seekToSeconds > 0) {
                            seekAfterDelay(seekToSeconds);
                        }
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer player) {
                    }
                });

            } catch (Exception e) {
                // Any failure in parsing, setting the source or preparing shows the missing-track
                // alert and leaves the flag false.
                e.printStackTrace();
                showAlert("曲目不存在");
                playing = false;
            }
        }
    };
}
