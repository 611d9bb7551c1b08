/*
 * Adapts a no-argument function to a Callable, so executors return its result through a Future.
 */
package tiny.lib.dialogs;

import kotlin.jvm.functions.Function0;

import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
final class BlockCallable implements Callable {
  private final Function0 block;

  BlockCallable(Function0 block) {
    this.block = block;
  }

  @Override
  public final Object call() {
    return this.block.invoke();
  }
}
