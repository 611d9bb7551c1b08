/*
 * Adapts a MediaPlayer to the MediaController.MediaPlayerControl interface, forwarding playback,
 * position and seek calls straight to the wrapped player.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import android.media.MediaPlayer;
import android.widget.MediaController;

public final class MediaPlayerAdapter implements MediaController.MediaPlayerControl {
  final MediaPlayer player;

  @Override
  public int getBufferPercentage() {
    // Always reports 0% buffered, whatever the player's state.
    return 0;
  }

  @Override
  public boolean canPause() {
    // Pause and both seek directions are always reported as available, so the controller enables
    // those controls.
    return true;
  }

  @Override
  public boolean canSeekBackward() {
    return true;
  }

  @Override
  public boolean canSeekForward() {
    return true;
  }

  @Override
  public int getAudioSessionId() {
    return this.player.getAudioSessionId();
  }

  @Override
  public int getCurrentPosition() {
    return this.player.getCurrentPosition();
  }

  @Override
  public int getDuration() {
    return this.player.getDuration();
  }

  @Override
  public boolean isPlaying() {
    return this.player.isPlaying();
  }

  @Override
  public void pause() {
    this.player.pause();
  }

  @Override
  public void seekTo(int pos) {
    this.player.seekTo(pos);
  }

  @Override
  public void start() {
    this.player.start();
  }

  MediaPlayerAdapter(MediaPlayer player) {
    this.player = player;
  }
}
