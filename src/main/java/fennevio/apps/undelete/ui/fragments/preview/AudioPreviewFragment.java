/*
 * Previews an audio file by showing its embedded cover art in an image view and playing it through
 * a MediaPlayer driven by a MediaController anchored to that view. showFile hands loadFile a setup
 * function that configures a PreviewLoader with two parts: a loader function, which reads the
 * cover and builds a prepared player from the file's descriptor, and a completion function, which
 * stores the player, clears the error and loading states and shows the controller. The stored
 * player is the one piece of shared state; onDetach and onDestroyView stop and release it, logging
 * any failure instead of letting it escape.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;

import fennevio.apps.undelete.storage.FileObject;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

import tiny.lib.kt.extensions.LogKt;
import tiny.lib.kt.extensions.TaskKt;
import tiny.lib.misc.annotation.ActivityLayout;
import tiny.lib.misc.app.ViewBindingsKt;

@ActivityLayout(
    layout = "R.layout.preview_fragment_audio"
)
public final class AudioPreviewFragment extends PreviewFragment {

  private final ReadOnlyProperty<AudioPreviewFragment, ImageView> coverViewDelegate = ViewBindingsKt
      .bindView$default(this, null, 1, null);

  /**
   * Set only by the completion function when a player arrives; null until then, in which case the
   * teardown methods skip it.
   */
  private MediaPlayer mediaPlayer;

  private final ImageView getCoverView() {
    return coverViewDelegate.getValue(this, delegatedProperties[0]);
  }

  @Override
  protected void showFile(FileObject file) {
    Function1 loaderSetup = new Function1<PreviewFragment.PreviewLoader<MediaPlayer>, Unit>() {

      @Override
      public Unit invoke(PreviewFragment.PreviewLoader<MediaPlayer> loader) {
        prepareAudio(loader);
        return Unit.INSTANCE;
      }

      public final void prepareAudio(final PreviewFragment.PreviewLoader<MediaPlayer> loader) {
        loader.setLoaded(true);
        Function1 background = new Function1<FileObject, MediaPlayer>() {
          @Override
          public final MediaPlayer invoke(FileObject it) {
            try {
              try {
                // Cover art is best effort: a failure here is logged and player setup continues.
                AudioPreviewFragment.this.loadEmbeddedPicture(it);
              } catch (Exception e) {
                LogKt.logWarningForClass(loader, "Error", e);
              }

              MediaPlayer player = new MediaPlayer();
              ParcelFileDescriptor descriptor = it.openFd();

              try {
                // The descriptor may be closed once setDataSource has returned, so the finally
                // block closes it whether or not prepare succeeds.
                player.setDataSource(descriptor.getFileDescriptor());
                // prepare() is synchronous, so the returned player is ready to start by the time
                // the completion function receives it.
                player.prepare();
                player.setLooping(false);
              } finally {
                descriptor.close();
              }

              return player;
            } catch (Throwable thrown) {
              // Any failure opening or preparing the file is rethrown unchanged out of the loader
              // function.
              throw sneakyThrow(thrown);
            }
          }

          // Rethrows checked exceptions unchanged, since invoke() cannot declare them.
          private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
          }
        };
        loader.setLoader(background);
        Function1 onLoaded = new Function1<MediaPlayer, Unit>() {

          @Override
          public Unit invoke(MediaPlayer player) {
            attachController(player);
            return Unit.INSTANCE;
          }

          public final void attachController(MediaPlayer mp) {
            // A null player leaves the fragment's error and loading state untouched.
            if (mp != null) {
              AudioPreviewFragment.this.mediaPlayer = mp;
              // The false argument hides the fast-forward and rewind buttons.
              final MediaController mediaController = new MediaController(AudioPreviewFragment.this.getActivity(), false);
              mediaController.setMediaPlayer(new MediaPlayerAdapter(mp));
              AudioPreviewFragment.this.showError(0);
              AudioPreviewFragment.this.showLoading(false);
              mediaController.setAnchorView(AudioPreviewFragment.this.getCoverView());
              Function0 showAction = new Function0<Unit>() {

                @Override
                public Unit invoke() {
                  showController();
                  return Unit.INSTANCE;
                }

                public final void showController() {
                  mediaController.setEnabled(true);
                  // A timeout of 0 keeps the controller visible until it is hidden; the click
                  // listeners below show it again on a tap on either the cover or the preview
                  // frame.
                  mediaController.show(0);
                  AudioPreviewFragment.this.getCoverView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                      if (!mediaController.isShowing()) {
                        mediaController.show(0);
                      }

                    }
                  });
                  AudioPreviewFragment.this.getPreviewFrame().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                      if (!mediaController.isShowing()) {
                        mediaController.show(0);
                      }

                    }
                  });
                }
              };
              TaskKt.runOnUi(AudioPreviewFragment.this, showAction);
            }

          }
        };
        loader.setOnComplete(onLoaded);
      }
    };
    this.loadFile(file, loaderSetup);
  }

  @Override
  public void onDetach() {
    try {
      MediaPlayer player = this.mediaPlayer;
      // isPlaying is checked first so stop() is only called on a player that is playing; any
      // exception from a player in the wrong state is caught and logged below.
      if (player != null ? player.isPlaying() : false) {
        MediaPlayer playing = this.mediaPlayer;
        if (playing != null) {
          playing.stop();
        }
      }

      MediaPlayer current = this.mediaPlayer;
      if (current != null) {
        current.release();
      }
    } catch (Exception e) {
      LogKt.logWarningForClass(this, "Error", e);
    }

    super.onDetach();
  }

  @Override
  public void onDestroyView() {
    try {
      MediaPlayer player = this.mediaPlayer;
      if (player != null ? player.isPlaying() : false) {
        MediaPlayer playing = this.mediaPlayer;
        if (playing != null) {
          playing.stop();
        }
      }

      MediaPlayer current = this.mediaPlayer;
      if (current != null) {
        current.release();
      }
    } catch (Exception e) {
      LogKt.logWarningForClass(this, "Error", e);
    }

    super.onDestroyView();
  }

  private final void loadEmbeddedPicture(FileObject file) throws RemoteException, IOException {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    ParcelFileDescriptor pfd = file.openFd();
    retriever.setDataSource(pfd.getFileDescriptor());
    // getEmbeddedPicture returns null when the file has no picture, in which case the cover view
    // is left as it is.
    byte[] pictureBuffer = retriever.getEmbeddedPicture();
    if (pictureBuffer != null) {
      final Bitmap bitmap = BitmapFactory.decodeByteArray(pictureBuffer, 0, pictureBuffer.length);
      Function0 setCover = new Function0<Unit>() {

        @Override
        public Unit invoke() {
          setCoverBitmap();
          return Unit.INSTANCE;
        }

        public final void setCoverBitmap() {
          AudioPreviewFragment.this.getCoverView().setImageBitmap(bitmap);
        }
      };
      // The bitmap is decoded here, but setting it on the view is handed to runOnUi.
      TaskKt.runOnUi(this, setCover);
    }

    retriever.release();
    pfd.close();
  }

  /**
   * Index 0 is the metadata passed to coverViewDelegate in getCoverView.
   */
  private static final KProperty[] delegatedProperties
      = new KProperty[] { Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AudioPreviewFragment.class),
      "coverView", "getCoverView()Landroid/widget/ImageView;")) };
}
