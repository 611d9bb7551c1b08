/*
 * Supplies shared executors and message-dispatch helpers. Three pools are built lazily on first
 * use: a cached pool at priority 5, a background pool at priority 1, and a UI pool that posts work
 * to the UI handler. submitCached and submitUi wrap a function in BlockCallable and return its
 * Future. startLooper blocks until a new thread's Looper exists, and newHandler wraps a Looper in
 * a DispatchHandler that routes messages by their what value to registered Dispatchers.
 */
package tiny.lib.dialogs;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import tiny.lib.misc.InstanceFactory;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPools
{

  private ThreadPools() {
    instance = this;
    maxPoolSize = Integer.MAX_VALUE;
    cachedPool = LazyKt.lazy(CachedPoolProvider.instance);
    backgroundPool = LazyKt.lazy(BackgroundPoolProvider.instance);
    uiPool = LazyKt.lazy(UiPoolProvider.instance);
  }

  /**
   * Default-argument form in which the fifth parameter is the mask: bit 1 sets the first value to
   * 0, bit 2 sets the second to maxPoolSize, and bit 4 sets the third to 5. BackgroundPoolProvider
   * passes mask 3 with a third value of 1, which gives (0, Integer.MAX_VALUE, 1).
   */
  public static ExecutorService newCachedPool(ThreadPools receiver, int weight, int priority, int cachedPool,
      int backgroundPool, Object uiPool) {
    if(uiPool != null) {
      throw new UnsupportedOperationException(
          "Super calls with default arguments not supported in this target, function: newCached");
    }

    return receiver.newCachedPool((backgroundPool & 1) != 0 ? 0 : weight,
        (backgroundPool & 2) != 0 ? maxPoolSize : priority,
        (backgroundPool & 4) != 0 ? 5 : cachedPool);
  }

  /**
   * The first argument is the core size, the second the maximum size and the third the thread
   * priority. Core 0 with maximum Integer.MAX_VALUE gives the standard cached pool. Otherwise,
   * newCachedPool(2, 4, 5) keeps two threads and idles extras out after 60 seconds. Because the
   * SynchronousQueue holds nothing, it rejects any task that arrives while all four threads are
   * busy.
   */
  public final ExecutorService newCachedPool(int weight, int cachedPool, int backgroundPool)
  {
    ExecutorService service;
    if ((cachedPool == maxPoolSize) && (weight == 0))
    {
      // Mask 2 makes PriorityThreadFactory wrap Executors.defaultThreadFactory while keeping the
      // given priority.
      service = Executors.newCachedThreadPool(new PriorityThreadFactory(backgroundPool, null, 2, null));
      Intrinsics.checkExpressionValueIsNotNull(service, "Executors.newCachedThrea\u2026yThreadFactory(priority))");
    }
    else
    {
      service = new ThreadPoolExecutor(weight, cachedPool, 60L, TimeUnit.SECONDS,
          new SynchronousQueue(),
          new PriorityThreadFactory(backgroundPool, null, 2, null));
    }
    return service;
  }

  /**
   * Mask bit 1 replaces priority with 5.
   */
  public static ExecutorService newSinglePool(ThreadPools receiver, int priority,
      int pool, Object uiPool) {
    if(uiPool != null) {
      throw new UnsupportedOperationException(
          "Super calls with default arguments not supported in this target, function: newSingle");
    }

    return receiver.newSinglePool((pool & 1) != 0 ? 5 : priority);
  }

  public final ExecutorService newSinglePool(int priority)
  {
    ExecutorService service = Executors.newSingleThreadExecutor(new PriorityThreadFactory(priority, null, 2, null));
    Intrinsics.checkExpressionValueIsNotNull(service, "Executors.newSingleThrea\u2026yThreadFactory(priority))");
    return service;
  }

  /**
   * Mask bit 1 sets the executor to null, which makes startLooper use a new dedicated thread.
   */
  public static Looper startLooper(ThreadPools receiver, Executor executor, int os, Object service) {
    if(service != null) {
      throw new UnsupportedOperationException(
          "Super calls with default arguments not supported in this target, function: looper");
    }

    return receiver.startLooper((os & 1) != 0 ? (Executor) null : executor);
  }

  /**
   * Blocks the caller until the new thread has prepared its Looper, then returns it; that thread
   * keeps looping until the Looper is quit. When an executor is given, the loop occupies one of
   * its threads the whole time, so a single-thread executor would run nothing else.
   */
  public final Looper startLooper(Executor service)
  {
    try {
      final CountDownLatch latch = new CountDownLatch(1);
      // The holder lets the runnable hand the Looper back, and the latch's countDown and await
      // order that write before the caller's read.
      final Ref.ObjectRef looperRef = new Ref.ObjectRef<>();
      looperRef.element = null;
      if (service == null) {
        new Thread(new Runnable() {
          public final void run() {
            Looper.prepare();
            looperRef.element = Looper.myLooper();
            // Counted down before loop(), because loop() does not return while the Looper runs;
            // counting down after it would leave the caller waiting forever.
            latch.countDown();
            Looper.loop();
          }
        })
            .start();
      } else {
        service.execute(new Runnable() {
          public final void run() {
            Looper.prepare();
            looperRef.element = Looper.myLooper();
            latch.countDown();
            Looper.loop();
          }
        });
      }
      latch.await();
      Looper localLooper = (Looper)looperRef.element;
      if (localLooper == null) {
        Intrinsics.throwNpe();
      }
      return localLooper;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Mask bit 1 replaces the looper with InstanceFactory's UI looper, and a null result there
   * throws NullPointerException.
   */
  public static DispatchHandler newHandler(ThreadPools receiver, Looper ui, int mask, Object marker) {
    if(marker != null) {
      throw new UnsupportedOperationException(
          "Super calls with default arguments not supported in this target, function: newHandler");
    }

    if ((mask & 1) != 0) {
      ui = InstanceFactory.getUiLooper();
      if (ui == null) {
        Intrinsics.throwNpe();
      }
    }

    return receiver.newHandler(ui);
  }

  public final DispatchHandler newHandler(Looper looper)
  {
    Intrinsics.checkParameterIsNotNull(looper, "looper");
    return new DispatchHandler(looper);
  }

  /**
   * The first call builds the cached pool. The Future yields the block's return value, or get()
   * throws ExecutionException if the block throws.
   */
  public final <T extends Object> Future<T> submitCached(Function0<? extends T> block)
  {
    Intrinsics.checkParameterIsNotNull(block, "block");
    ExecutorService service = this.getCached();
    Future future = service.submit(block != null?new BlockCallable(block):null);
    Intrinsics.checkExpressionValueIsNotNull(future, "cached.submit(block)");
    return future;
  }

  /**
   * The block runs on the UI handler's thread, so calling get() on that same thread waits on a
   * task that cannot start.
   */
  public final <T extends Object> Future<T> submitUi(Function0<? extends T> block)
  {
    Intrinsics.checkParameterIsNotNull(block, "block");
    ExecutorService service = this.getUi();
    Future future = (Future)service.submit(block != null?new BlockCallable(block):null);
    Intrinsics.checkExpressionValueIsNotNull(future, "ui.submit(block)");
    return future;
  }

  /**
   * The default synchronized mode of LazyKt.lazy builds each pool only once, even when threads
   * race on the first call.
   */
  public final ExecutorService getCached() {
    Lazy<ExecutorService> cachedPool = ThreadPools.cachedPool;
    KProperty property = properties[0];
    return cachedPool.getValue();
  }

  public final ExecutorService getBackground()
  {
    Lazy<ExecutorService> pool = ThreadPools.backgroundPool;
    KProperty property = properties[1];

    return pool.getValue();
  }

  public final ExecutorService getUi()
  {
    Lazy<HandlerExecutorService> pool = ThreadPools.uiPool;
    KProperty property = properties[2];

    return pool.getValue();
  }

  // Rethrows checked exceptions without declaring them.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, so the original Throwable is thrown as it is; the
    // RuntimeException return type only lets callers write throw.
    throw (T) thrown;
  }

  /**
   * Routes each message to the Dispatcher registered under its what value; nextId stays one above
   * the highest id registered so far.
   */
  public static final class DispatchHandler extends Handler
  {
    private int nextId;
    private final SparseArray<DispatchHandler.Dispatcher<?>> callbacks = new SparseArray<>();

    public DispatchHandler(Looper looper)
    {
      super(looper);
      Intrinsics.checkParameterIsNotNull(looper, "looper");
    }

    public DispatchHandler(Looper looper, int mask, DefaultConstructorMarker marker) {
      this(defaultLooper(looper, mask));
    }

    public DispatchHandler() {
      this(null, 1, null);
    }

    private static Looper defaultLooper(Looper looper, int mask) {
      if ((mask & 1) != 0) {
        looper = InstanceFactory.getUiLooper();
        if (looper == null) {
          Intrinsics.throwNpe();
        }
      }
      return looper;
    }

    public static DispatchHandler.Dispatcher createDispatcher(DispatchHandler receiver, int i, Function1 callback,
        int mask, Object marker) {
      if(marker != null) {
        throw new UnsupportedOperationException(
            "Super calls with default arguments not supported in this target, function: dispatcher");
      }

      return receiver.createDispatcher((mask & 1) != 0 ? receiver.getNextId() : i, callback);
    }

    /**
     * Registering id i lifts nextId to i + 1 only when i reaches it: with nextId at 3, registering
     * 7 makes it 8, while registering 2 leaves it at 3. Reusing an id replaces the earlier
     * Dispatcher in the map.
     */
    public final <T> DispatchHandler.Dispatcher<T> createDispatcher(int i, Function1<? super T, Unit> callback)
    {
      Intrinsics.checkParameterIsNotNull(callback, "callback");
      if (i >= this.nextId) {
        this.nextId = (i + 1);
      }
      DispatchHandler.Dispatcher localDispatcher = new DispatchHandler.Dispatcher(this, i, callback);
      this.callbacks.put(i, localDispatcher);
      return localDispatcher;
    }

    /** Registers a callback under the next free id. */
    public final <T> DispatchHandler.Dispatcher<T> createDispatcher(Function1<? super T, Unit> callback)
    {
      return createDispatcher(getNextId(), callback);
    }

    /**
     * Only reads the counter; the increase happens in createDispatcher once the id is registered.
     */
    private final synchronized int getNextId()
    {
      return this.nextId;
    }

    /**
     * Runs on the handler's Looper thread; a what value with no registered Dispatcher is ignored.
     */
    public void handleMessage(Message msg)
    {
      Intrinsics.checkParameterIsNotNull(msg, "msg");

      Dispatcher dispatcher;
      if ((dispatcher = callbacks.get(msg.what)) != null)
      {
        dispatcher.dispatch(msg);
      }
    }

    /**
     * A handle bound to one id on one handler: each posted payload travels as msg.obj and reaches
     * callback on the handler's thread.
     */
    public static final class Dispatcher<T>
    {
      private final DispatchHandler handler;
      private final int what;
      private final Function1<T, Unit> callback;

      public Dispatcher(DispatchHandler handler, int what, Function1<? super T, Unit> callback) {
        Intrinsics.checkParameterIsNotNull(handler, "handler");
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        this.handler = handler;
        this.what = what;
        this.callback = (Function1) callback;
      }

      public final void post(T msg) {
        this.handler.obtainMessage(this.what, msg).sendToTarget();
      }

      public final void postDelayed(T msg, long delay) {
        Message localMessage = this.handler.obtainMessage(this.what, msg);
        this.handler.sendMessageDelayed(localMessage, delay);
      }

      /**
       * Removes every pending message with this id, including delayed ones not yet delivered.
       */
      public final void cancel() {
        this.handler.removeMessages(this.what);
      }

      public final void dispatch(Message msg) {
        Intrinsics.checkParameterIsNotNull(msg, "msg");
        // The payload is cast unchecked to T, so its type is only checked where the callback uses
        // it.
        this.callback.invoke((T) msg.obj);
      }
    }
  }

  /**
   * Executor view of a Handler: the submit methods of AbstractExecutorService wrap tasks in
   * futures and pass them to execute, which posts them to the handler's thread. It cannot be shut
   * down and never reports itself as shut down or terminated.
   */
  public static final class HandlerExecutorService extends AbstractExecutorService {
    private final Handler handler;

    public HandlerExecutorService(Handler handler) {
      Intrinsics.checkParameterIsNotNull(handler, "handler");

      this.handler = handler;
    }

    /**
     * Mask bit 1 replaces the handler with InstanceFactory's UI handler; the no-argument
     * constructor relies on this.
     */
    public HandlerExecutorService(Handler handler, int mask, DefaultConstructorMarker marker) {
      this(defaultHandler(handler, mask));
    }

    public HandlerExecutorService() {
      this(null, 1, null);
    }

    private static Handler defaultHandler(Handler handler, int mask) {
      if ((mask & 1) != 0) {
        handler = InstanceFactory.getUiHandler();
        if (handler == null) {
          Intrinsics.throwNpe();
        }
      }
      return handler;
    }

    public void shutdown() {
      throw new UnsupportedOperationException();
    }

    public List<Runnable> shutdownNow() {
      throw new UnsupportedOperationException();
    }

    public boolean isShutdown() {
      return false;
    }

    public boolean isTerminated() {
      return false;
    }

    public boolean awaitTermination(long timeout, TimeUnit unit) {
      Intrinsics.checkParameterIsNotNull(unit, "unit");
      throw new UnsupportedOperationException();
    }

    public void execute(Runnable command) {
      Intrinsics.checkParameterIsNotNull(command, "command");
      this.handler.post(command);
    }

  }

  /**
   * Wraps another ThreadFactory and gives every thread it makes the stored priority.
   */
  private static final class PriorityThreadFactory implements ThreadFactory
  {
    private final int priority;
    private final ThreadFactory delegate;

    public PriorityThreadFactory(int priority, ThreadFactory delegate)
    {
      Intrinsics.checkParameterIsNotNull(delegate, "delegate");
      this.priority = priority;
      this.delegate = delegate;
    }

    /**
     * Mask bit 1 sets the priority to 5 and bit 2 swaps the delegate for
     * Executors.defaultThreadFactory. Every call in this class passes 2, so the given priority is
     * kept.
     */
    public PriorityThreadFactory(int priority, ThreadFactory delegate, int mask, DefaultConstructorMarker marker)
    {
      this((mask & 1) != 0 ? 5 : priority, defaultFactory(delegate, mask));
    }

    private static ThreadFactory defaultFactory(ThreadFactory delegate, int mask) {
      if ((mask & 2) != 0) {
        delegate = Executors.defaultThreadFactory();
        Intrinsics.checkExpressionValueIsNotNull(delegate, "Executors.defaultThreadFactory()");
      }
      return delegate;
    }

    public Thread newThread(Runnable r)
    {
      Intrinsics.checkParameterIsNotNull(r, "r");
      Thread t = delegate.newThread(r);
      // Thread.setPriority throws IllegalArgumentException for values outside 1 to 10, so any
      // priority given to the pools must lie in that range.
      if (t.getPriority() != priority) {
        t.setPriority(priority);
      }

      Intrinsics.checkExpressionValueIsNotNull(t, "t");
      return t;
    }
  }

  public static ThreadPools instance = null;
  /**
   * Integer.MAX_VALUE here means unbounded; newCachedPool compares the maximum size against it to
   * choose the standard cached pool.
   */
  private static int maxPoolSize;
  private static Lazy<ExecutorService> cachedPool;
  private static Lazy<ExecutorService> backgroundPool;
  private static Lazy<HandlerExecutorService> uiPool;
  private static final KProperty[] properties;

  static {
    maxPoolSize = Integer.MAX_VALUE;
    cachedPool = null;
    backgroundPool = null;
    uiPool = null;
    properties = new KProperty[]{
        (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ThreadPools.class),
            "cached", "getCached()Ljava/util/concurrent/ExecutorService;")),
        (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ThreadPools.class),
            "background", "getBackground()Ljava/util/concurrent/ExecutorService;")),
        (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ThreadPools.class),
            "ui", "getUi()Ljava/util/concurrent/ExecutorService;"))};
    // Placed last so that the constructor's lazy pools replace the nulls assigned just above.
    new ThreadPools();
  }
}
