/*
 * SurfaceView that sizes itself to a MediaPlayer's video dimensions while keeping their aspect
 * ratio within the measure specs. setup records the video size, registers a holder callback that
 * hands the holder to surfaceCallback once the surface is created, and takes focus. It also
 * listens for later size changes. onMeasure reads only videoWidth and videoHeight.
 */
package fennevio.apps.undelete.ui.widgets;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ExVideoView extends SurfaceView {
    private int videoWidth;
    private int videoHeight;
    /**
     * Defaults to NoOpSurfaceCallback, so surfaceCreated always has something to invoke;
     * setSurfaceCallback replaces it.
     */
    private Function1<? super SurfaceHolder, Unit> surfaceCallback =
            (Function1) NoOpSurfaceCallback.INSTANCE;

    public final void setSurfaceCallback(Function1<? super SurfaceHolder, Unit> callback) {
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        this.surfaceCallback = callback;
    }

    public final void setup(MediaPlayer mp) {
        Intrinsics.checkParameterIsNotNull(mp, "mp");
        this.videoWidth = mp.getVideoWidth();
        this.videoHeight = mp.getVideoHeight();

        // Only surfaceCreated acts. It reads surfaceCallback at that moment, so a callback set
        // after setup but before the surface exists still receives the holder.
        this.getHolder().addCallback((SurfaceHolder.Callback) new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Intrinsics.checkParameterIsNotNull(holder, "holder");
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Intrinsics.checkParameterIsNotNull(holder, "holder");
                ExVideoView.getSurfaceCallback(ExVideoView.this).invoke(holder);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();

        // The video size may be unknown or may change after setup. The listener stores the new
        // size, and requestLayout reruns onMeasure.
        mp.setOnVideoSizeChangedListener((MediaPlayer.OnVideoSizeChangedListener) (new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                requestLayout();
            }
        }));

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // While either video dimension is 0, the ratio branch is skipped. getDefaultSize then
        // gives 0 for an UNSPECIFIED spec and the spec size for any other mode.
        int width = getDefaultSize(this.videoWidth, widthMeasureSpec);
        int height = getDefaultSize(this.videoHeight, heightMeasureSpec);
        int wSpecMode;
        if (this.videoWidth > 0 && this.videoHeight > 0) {
            wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            width = MeasureSpec.getSize(widthMeasureSpec);
            int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            height = MeasureSpec.getSize(heightMeasureSpec);
            // 1073741824 is MeasureSpec.EXACTLY and Integer.MIN_VALUE is MeasureSpec.AT_MOST. With
            // both sides exact, the ratios are compared by cross-multiplying and the side that is
            // too large is shrunk. Example: a 1920x1080 video in 1080x1920 gives 1920*1920 >
            // 1080*1080, so height becomes 1080*1080/1920 = 607 and width stays 1080.
            if (wSpecMode == 1073741824 && hSpecMode == 1073741824) {
                if (this.videoWidth * height < this.videoHeight * width) {
                    width = this.videoWidth * height / this.videoHeight;
                } else if (this.videoWidth * height > this.videoHeight * width) {
                    height = this.videoHeight * width / this.videoWidth;
                }
            } else if (wSpecMode == 1073741824) {
                // Width is fixed. The height that keeps the ratio is used unless height is AT_MOST
                // and that result exceeds the limit.
                int scaledHeight = this.videoHeight * width / this.videoWidth;
                if (hSpecMode != Integer.MIN_VALUE || scaledHeight <= height) {
                    height = scaledHeight;
                }
            } else if (hSpecMode == 1073741824) {
                int scaledWidth = this.videoWidth * height / this.videoHeight;
                if (wSpecMode != Integer.MIN_VALUE || scaledWidth <= width) {
                    width = scaledWidth;
                }
            } else {
                // Neither side is exact, so the video size is the starting point. It is fitted
                // under an AT_MOST height first, then under an AT_MOST width. Example: 1920x1080
                // with AT_MOST 1000x2000 keeps height 1080; then 1920 > 1000, so height becomes
                // 1080*1000/1920 = 562 and width stays 1000.
                int scaledWidth = this.videoWidth;
                int heightValue = this.videoHeight;
                if (hSpecMode == Integer.MIN_VALUE && heightValue > height) {
                    scaledWidth = this.videoWidth * height / this.videoHeight;
                } else {
                    height = heightValue;
                }

                if (wSpecMode == Integer.MIN_VALUE && scaledWidth > width) {
                    height = this.videoHeight * width / this.videoWidth;
                } else {
                    width = scaledWidth;
                }
            }
        }
        this.setMeasuredDimension(width, height);
    }

    public ExVideoView(Context context) {
        super(context);
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    public ExVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    public ExVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    public ExVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    /**
     * Read by the surfaceCreated callback to get the current callback.
     */
    public static final Function1 getSurfaceCallback(ExVideoView view) {
        return view.surfaceCallback;
    }

    public static final void setVideoWidth(ExVideoView view, int width) {
        view.videoWidth = width;
    }

    public static final void setVideoHeight(ExVideoView view, int height) {
        view.videoHeight = height;
    }
}
