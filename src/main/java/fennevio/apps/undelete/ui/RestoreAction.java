/*
 * Callback handed to the unlock prompt by PreviewActivity.saveFile: when run, it opens the folder
 * dialog for the activity's current file and volume, and gives a DestinationHandler the chosen
 * folder path.
 */
package fennevio.apps.undelete.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// Asks for a restore folder for the previewed file.
final class RestoreAction extends Lambda implements Function0
{
    final PreviewActivity activity;

    @Override
    public Object invoke() {
        this.performRestore();
        return Unit.INSTANCE;
    }

    public final void performRestore() {
        activity.restoreToFolder(PreviewActivity.getCurrentFile(activity), this.activity.getVolume(), (Function1) new DestinationHandler(this));
    }

    RestoreAction(final PreviewActivity activity) {
        super(0);
        this.activity = activity;
    }
}
