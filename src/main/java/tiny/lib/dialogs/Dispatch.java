/*
 * Posts an event to the dispatcher's handler, which later delivers it to the registered callback.
 */
package tiny.lib.dialogs;

import kotlin.jvm.internal.Intrinsics;

public final class Dispatch {
  public static final <T extends Object> void dispatch(T event,
  ThreadPools.DispatchHandler.Dispatcher<T> dispatcher) {
    Intrinsics.checkParameterIsNotNull(dispatcher, "dispatcher");

    dispatcher.post(event);
  }
}
