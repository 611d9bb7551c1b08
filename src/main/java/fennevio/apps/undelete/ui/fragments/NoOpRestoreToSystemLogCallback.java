/*
 * Shared no-op Function0 returning Unit, used as the default restore-to-system-log click handler
 * so SmsExportSelectFragment can invoke its callback without a null check.
 */
package fennevio.apps.undelete.ui.fragments;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class NoOpRestoreToSystemLogCallback implements Function0<Unit> {
  public static final NoOpRestoreToSystemLogCallback INSTANCE;

  public final void doNothing() {
  }

  @Override
  public Unit invoke() {
    doNothing();
    return Unit.INSTANCE;
  }

  static {
    NoOpRestoreToSystemLogCallback instance = new NoOpRestoreToSystemLogCallback();
    INSTANCE = instance;
  }

  NoOpRestoreToSystemLogCallback() {
  }
}
