/*
 * Kotlin no-argument callback that does nothing and returns Unit, kept as one shared INSTANCE and
 * used as the default restore-to-file click handler in SmsExportSelectFragment.
 */
package fennevio.apps.undelete.ui.fragments;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class NoOpRestoreToFileCallback implements Function0<Unit> {
  public static final NoOpRestoreToFileCallback INSTANCE;

  public final void doNothing() {
  }

  @Override
  public Unit invoke() {
    doNothing();
    return Unit.INSTANCE;
  }

  static {
    NoOpRestoreToFileCallback instance = new NoOpRestoreToFileCallback();
    INSTANCE = instance;
  }

  NoOpRestoreToFileCallback() {
  }
}
