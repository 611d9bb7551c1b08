/*
 * Lazy initializer for the background pool: mask 3 resolves to core size 0 and maximum
 * Integer.MAX_VALUE, giving an unbounded cached pool whose threads run at priority 1.
 */
package tiny.lib.dialogs;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.concurrent.ExecutorService;

final class BackgroundPoolProvider extends Lambda implements Function0 {
  public static final BackgroundPoolProvider instance = new BackgroundPoolProvider();

  public final ExecutorService create() {
    return ThreadPools.newCachedPool(ThreadPools.instance, 0, 0, 1, 3, null);
  }

  BackgroundPoolProvider() {
    super(0);
  }

  @Override
  public Object invoke() { return create(); }
}
