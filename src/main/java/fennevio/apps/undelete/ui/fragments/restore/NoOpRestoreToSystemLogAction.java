/*
 * Shared do-nothing callback used as ExportSelectFragment's first restore-to-system-log action, so
 * that choice only dismisses the dialog until setOnRestoreToSystemLog replaces it.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NoOpRestoreToSystemLogAction extends Lambda<Unit> implements Function0<Unit> {
   public static final NoOpRestoreToSystemLogAction INSTANCE = new NoOpRestoreToSystemLogAction();

   @Override
   public Unit invoke() {
      this.doNothing();
      return Unit.INSTANCE;
   }

   public final void doNothing() {
   }

   NoOpRestoreToSystemLogAction() {
      super(0);
   }
}
