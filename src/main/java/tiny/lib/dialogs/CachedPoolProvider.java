/*
 * Lazy initializer for the cached pool: mask 7 resolves every argument to its default (core 0,
 * maximum Integer.MAX_VALUE, priority 5), giving an unbounded cached pool.
 */
package tiny.lib.dialogs;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.concurrent.ExecutorService;

final class CachedPoolProvider extends Lambda implements Function0 {
  public static final CachedPoolProvider instance = new CachedPoolProvider();

  public final ExecutorService create() {
    return ThreadPools.newCachedPool(ThreadPools.instance, 0, 0, 0, 7, null);
  }

  CachedPoolProvider() {
    super(0);
  }

  @Override
  public Object invoke() { return create(); }
}
