/*
 * Adapts a MediaPlayer to MediaController.MediaPlayerControl so the standard controller bar can
 * drive playback; VideoPreviewFragment creates one for each prepared player. Playback calls
 * forward directly, buffering is reported as 0 and pausing and seeking in both directions are
 * always reported as allowed.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import android.media.MediaPlayer;
import android.widget.MediaController;

public final class PlayerControl implements MediaController.MediaPlayerControl {
    
    final MediaPlayer player;

    PlayerControl(MediaPlayer player) {
        super();
        this.player = player;
    }

    @Override
    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // Wrapped because MediaPlayer throws IllegalStateException in some states, such as after
        // release; the controller then reads 0 instead of crashing.
        try {
            return player.getCurrentPosition();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public int getDuration() {
        try {
            return player.getDuration();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public boolean isPlaying() {
        // Unlike position and duration, this and the playback calls below pass any player
        // exception straight to the controller.
        return player.isPlaying();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void seekTo(int i) {
        player.seekTo(i);
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }
}
