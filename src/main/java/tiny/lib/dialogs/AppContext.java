/*
 * Wraps the context held by tiny.lib.misc.context.AppContext in a single instance built when the
 * class loads. The constructor gathers the shared singletons (thread pools, dialog store, lock,
 * property binder, helpers, binding delegates) into static fields. Getters hand out four of them,
 * and the bind and id methods pass through to BindingDelegates.
 */
package tiny.lib.dialogs;

import android.content.ContextWrapper;
import android.preference.Preference;

import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.ReadOnlyProperty;
import tiny.lib.misc.app.binding.BindingDelegates;

public final class AppContext extends ContextWrapper
{
  public static AppContext instance = null;
  private static ThreadPools threads = null;
  private static Dialogs store = null;
  private static Lock lock = null;
  private static PropertyBinder delegates = null;
  private static Helpers helpers = null;
  private static BindingDelegates bindings = null;

  static {
    // Runs after the null field initializers above, which come first in textual order, so the
    // constructor's assignments are the values that remain.
    new AppContext();
  }

  private AppContext() {
    // misc.context.AppContext must already hold a context when this class loads, or the wrapper has no
    // base.
    super(tiny.lib.misc.context.AppContext.getContext());
    instance = this;
    threads = ThreadPools.instance;
    store = Dialogs.INSTANCE;
    lock = Lock.instance;
    delegates = PropertyBinder.instance;
    helpers = Helpers.instance;
    bindings = BindingDelegates.instance;
  }

  /**
   * Default-argument form: mask bit 1 sets resId to null, bit 2 sets listen to false and bit 4
   * sets listenClicks to false. Mask 6, for example, keeps resId and turns both flags off. A
   * non-null marker always throws.
   */
  public static ReadOnlyProperty bindPreference(AppContext receiver, String resId, boolean listen,
      boolean listenClicks, int mask, Object marker) {
    if (marker != null) {
      throw new UnsupportedOperationException(
          "Super calls with default arguments not supported in this target, function: bindPref");
    }

    return receiver.bindPreference((mask & 1) != 0 ? (String) null : resId,
        (mask & 2) != 0 ? false : listen,
        (mask & 4) != 0 ? false : listenClicks);
  }

  public final <R, T extends Preference> ReadOnlyProperty<R, T> bindPreference(String resId,
      boolean listen, boolean listenClicks) {
    return (ReadOnlyProperty) new BindingDelegates.PreferenceDelegate<>(resId, listen, listenClicks);
  }

  public final int resolveId(String id) {
    Intrinsics.checkParameterIsNotNull(id, "id");
    return BindingDelegates.instance.idOf(id);
  }

  public final ThreadPools getThreads() {
    return threads;
  }

  public final Dialogs getStore() {
    return store;
  }

  public final PropertyBinder getDelegates() {
    return delegates;
  }

  public final BindingDelegates getBindings() {
    return bindings;
  }
}
