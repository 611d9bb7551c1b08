/*
 * Lazy initializer for the UI pool: mask bit 1 makes the HandlerExecutorService take
 * InstanceFactory's UI handler, so submitted tasks run on that handler's thread.
 */
package tiny.lib.dialogs;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class UiPoolProvider extends Lambda implements Function0 {
  public static final UiPoolProvider instance = new UiPoolProvider();

  public final ThreadPools.HandlerExecutorService create() {
    return new ThreadPools.HandlerExecutorService(null, 1,  null);

  }

  UiPoolProvider() {
    super(0);
  }

  @Override
  public Object invoke() { return create(); }
}
