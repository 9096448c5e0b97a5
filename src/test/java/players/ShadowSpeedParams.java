package players;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The host's media player answers getPlaybackParams, as a device's does (Robolectric's gives null). */
@Implements(MediaPlayer.class)
public class ShadowSpeedParams extends ShadowMediaPlayer {
    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return new PlaybackParams();
    }
}
