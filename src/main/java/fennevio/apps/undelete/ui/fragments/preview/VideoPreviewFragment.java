/*
 * Previews a video file. showFile configures a loader that builds a prepared MediaPlayer with
 * CreatePlayer and, once it completes, connects that player to the ExVideoView surface and a
 * MediaController. The player is kept in a field so onDestroyView and onDetach can stop and
 * release it. Tapping the video view or the preview frame brings back the controller when it is
 * hidden.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.MediaController;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.ui.widgets.ExVideoView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

import tiny.lib.kt.extensions.TaskKt;
import tiny.lib.kt.extensions.LogKt;
import tiny.lib.misc.annotation.ActivityLayout;
import tiny.lib.misc.app.ViewBindingsKt;

@ActivityLayout(layout = "R.layout.preview_fragment_video")
public final class VideoPreviewFragment extends PreviewFragment {

    /**
     * Bound like the base-class views and read through getCoverView with propertyDelegates5.
     */
    private final ReadOnlyProperty<VideoPreviewFragment, ExVideoView> coverView = ViewBindingsKt.bindView$default(this, null, 1, null);
    /**
     * Null until onPlayerReady stores the prepared player; the teardown methods check it before
     * touching it.
     */
    private MediaPlayer player;

    @Override
    protected void showFile(final FileObject file) {
        Intrinsics.checkParameterIsNotNull(file, "file");

        loadFile(file, new Function1() {
            @Override
            public Object invoke(Object p1) {
                configure((PreviewLoader<MediaPlayer>) p1);
                return Unit.INSTANCE;
            }

            public final void configure(PreviewLoader<MediaPlayer> receiver) {

                Intrinsics.checkParameterIsNotNull(receiver, "$receiver");

                // loaded true makes ApplyLoadedResult show the file's attribute lines after this
                // callback has set up the player.
                receiver.setLoaded(true);
                receiver.setLoader((Function1) CreatePlayer.INSTANCE);
                receiver.setOnComplete(new Function1() {
                    @Override
                    public Object invoke(Object p1) {
                        onPlayerReady((MediaPlayer) p1);
                        return Unit.INSTANCE;
                    }

                    public final void onPlayerReady(final MediaPlayer player) {
                        // A null result is skipped, leaving the views for ApplyLoadedResult to
                        // update right after.
                        if (player != null) {
                            VideoPreviewFragment.this.player = player;


                            // SetDisplayHolder attaches the player to whatever SurfaceHolder the
                            // view passes to this callback.
                            getCoverView().setSurfaceCallback((Function1) new SetDisplayHolder(player));
                            getCoverView().setup(player);


                            // The false argument builds a controller without fast-forward and
                            // rewind buttons.
                            final MediaController controller = new MediaController((Context) getActivity(), false);

                            controller.setMediaPlayer((MediaController.MediaPlayerControl) new PlayerControl(player));


                            // Clears the error text and shows the frame now; ApplyLoadedResult
                            // makes the same two calls after this callback returns.
                            showError(0);
                            showLoading(false);

                            // Anchoring to the preview frame places the controller bar relative to
                            // that view.
                            controller.setAnchorView(getPreviewFrame());

                            TaskKt.runOnUi(VideoPreviewFragment.this, (Function0) new Function0() {
                                       @Override
                                       public Object invoke() {
                                           showControls();
                                           return Unit.INSTANCE;
                                       }

                                       public final void showControls() {
                                            controller.setEnabled(true);
                                            // A timeout of 0 keeps the bar on screen until it is
                                            // hidden explicitly.
                                            controller.show(0);

                                            getCoverView().setOnClickListener((View.OnClickListener) new View.OnClickListener() {
                                                @Override
                                                public final void onClick(View it) {
                                                    // Taps only re-show a hidden controller and never
                                                    // hide a visible one.
                                                    if (!controller.isShowing()) {
                                                        controller.show(0);
                                                    }

                                                }
                                            });

                                            getPreviewFrame().setOnClickListener((View.OnClickListener) new View.OnClickListener() {
                                                @Override
                                                public final void onClick(View view) {
                                                    if (!controller.isShowing()) {
                                                        controller.show(0);
                                                    }

                                                }
                                            });
                                        }
                                    });
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDetach() {
        try {
            // Same stop-and-release as onDestroyView; any exception is logged so super.onDetach
            // still runs.
            if (player != null ? player.isPlaying() : false) {
                if (player != null) {
                    player.stop();
                }
            }

            if (player != null) {
                player.release();
            }
        } catch (Exception e) {
            LogKt.logWarningForClass(this, "Error", e);
        }
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        try {
            // Stops playback only while playing, then releases the player; exceptions are logged,
            // not thrown, so super.onDestroyView always runs.
            if (player != null ? player.isPlaying() : false) {
                if (player != null) {
                    player.stop();
                }
            }

            if (player != null) {
                player.release();
            }
        } catch (Exception e) {
            LogKt.logWarningForClass(this, "Error", e);
        }
        super.onDestroyView();
    }

    private final ExVideoView getCoverView() {
        return coverView.getValue(this, propertyDelegates5[0]);
    }

    /**
     * KProperty for the coverView delegate, index 0, used by getCoverView.
     */
    private static final KProperty[] propertyDelegates5 = {(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(VideoPreviewFragment.class), "coverView", "getCoverView()Lfahrbot/apps/undelete/ui/widgets/ExVideoView;"))};
}
