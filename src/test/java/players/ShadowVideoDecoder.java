/*
 * Lets VideoView play its file under Robolectric by handing setVideoPath, start, pause, seekTo and
 * stopPlayback on to one MediaPlayer per path, and reads isPlaying, position and duration back
 * from it.
 */
package players;

import android.media.MediaPlayer;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The host's video decoder: as on a device, a VideoView plays its file through a MediaPlayer
 * (Robolectric's VideoView only records the calls, and its surface never comes up). A missing
 * file fails to open, as it would there.
 */
@Implements(VideoView.class)
public class ShadowVideoDecoder extends ShadowVideoView {
    /**
     * Null when no path is set, when the file is missing, or after stopPlayback.
     */
    private MediaPlayer player;

    @Implementation
    @Override
    protected void setVideoPath(String path) {
        super.setVideoPath(path);
        // Frees the previous chapter's player before a new path is set.
        release();
        // A missing file leaves player null, so isPlaying stays false, the position 0 and the
        // duration -1.
        if (!new File(path).isFile()) {
            return;
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The VideoView's listeners are looked up only when each event fires, so listeners set
        // after setVideoPath are still reached.
        player.setOnPreparedListener(mp -> getOnPreparedListener().onPrepared(mp));
        player.setOnCompletionListener(mp -> getOnCompletionListener().onCompletion(mp));
        // Preparing asynchronously calls onPrepared later on the looper, as a device's decoder
        // would.
        player.prepareAsync();
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        if (player != null) {
            player.start();
        }
    }

    @Implementation
    @Override
    protected void pause() {
        super.pause();
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    @Implementation
    @Override
    protected void seekTo(int msec) {
        super.seekTo(msec);
        if (player != null) {
            player.seekTo(msec);
        }
    }

    @Implementation
    @Override
    protected void stopPlayback() {
        super.stopPlayback();
        release();
    }

    @Implementation
    @Override
    protected boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Implementation
    @Override
    protected int getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    @Implementation
    @Override
    protected int getDuration() {
        // -1 reports an unknown duration while nothing is loaded.
        return player == null ? -1 : player.getDuration();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
