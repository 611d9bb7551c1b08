package fennevio.apps.undelete.ui.fragments.preview;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Surface callback that points the player's output at the given holder.
 */
final class SetDisplayHolder extends Lambda implements Function1 {
    
    final MediaPlayer player;

    SetDisplayHolder(MediaPlayer player) {
        super(1);
        this.player = player;
    }

    @Override
    public Object invoke(Object p1) {
        setDisplay((SurfaceHolder) p1);
        return Unit.INSTANCE;
    }

    public final void setDisplay(SurfaceHolder it) {
        Intrinsics.checkParameterIsNotNull(it, "it");
        this.player.setDisplay(it);
    }
}
