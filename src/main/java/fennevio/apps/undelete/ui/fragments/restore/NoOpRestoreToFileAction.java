/*
 * Shared do-nothing callback that ExportSelectFragment keeps for its restore-to-file choice until
 * setOnRestoreToFile supplies a real action.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NoOpRestoreToFileAction extends Lambda<Unit> implements Function0<Unit> {
   public static final NoOpRestoreToFileAction INSTANCE = new NoOpRestoreToFileAction();

   @Override
   public Unit invoke() {
      this.doNothing();
      return Unit.INSTANCE;
   }

   public final void doNothing() {
   }

   NoOpRestoreToFileAction() {
      super(0);
   }
}
