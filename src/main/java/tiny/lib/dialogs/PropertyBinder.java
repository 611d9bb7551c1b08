/*
 * Builds read-write property delegates whose receiver is a PreferenceHelper. bindFlag pairs two
 * functions: a getter that reads getBoolean2 with flag and key, and a setter that stores
 * putBoolean under flag. PropertyDelegate checks its arguments and forwards every get and set to
 * those functions. The binder itself is a single instance created at class load.
 */
package tiny.lib.dialogs;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;
import tiny.lib.misc.embedded.PreferenceHelper;

public final class PropertyBinder {
  public static PropertyBinder instance = null;

  static {
    new PropertyBinder();
  }

  private PropertyBinder() {
    instance = this;

  }

  /**
   * Nothing is cached: every read calls getBoolean2 and every write calls putBoolean on the
   * receiver passed in.
   */
  public final <R extends PreferenceHelper> ReadWriteProperty<R, Boolean> bindFlag(final int flag,
      final int key) {
    return new PropertyDelegate<R, Boolean>(
        new Function2<R, KProperty<?>, Boolean>() {
          public final boolean readFlag(R receiver, KProperty<?> property) {
            Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
            Intrinsics.checkParameterIsNotNull(property, "it");
            return receiver.getBoolean2(flag, key);
          }

          @Override
          public Boolean invoke(R receiver, KProperty<?> property) {
            return this.readFlag(receiver, property);
          }
        },
        new Function3<R, Boolean, KProperty<?>, Unit>() {
          public final void writeFlag(R receiver, boolean value, KProperty<?> prop) {
            Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
            Intrinsics.checkParameterIsNotNull(prop, "prop");
            receiver.putBoolean(flag, value);
          }

          @Override
          public Unit invoke(R receiver, Boolean value, KProperty<?> prop) {
            // Unboxing means a null Boolean value throws NullPointerException before anything is
            // written.
            this.writeFlag(receiver, value.booleanValue(), prop);
            return Unit.INSTANCE;
          }
        });
  }

  private static final class PropertyDelegate<R extends PreferenceHelper, T>
      implements ReadWriteProperty<R, T> {
    private final Function2<R, KProperty<?>, T> getter;
    private final Function3<R, T, KProperty<?>, Unit> setter;

    public PropertyDelegate(Function2<? super R, ? super KProperty<?>, ? extends T> getter,
        Function3<? super R, ? super T, ? super KProperty<?>, Unit> setter) {
      Intrinsics.checkParameterIsNotNull(getter, "getter");
      Intrinsics.checkParameterIsNotNull(setter, "setter");
      // The casts drop the wildcards, so the functions can be invoked directly with R and T.
      this.getter = (Function2) getter;
      this.setter = (Function3) setter;
    }

    @Override
    public T getValue(R thisRef, KProperty<?> property) {
      // A null thisRef or property fails here, before the getter runs.
      Intrinsics.checkParameterIsNotNull(thisRef, "thisRef");
      Intrinsics.checkParameterIsNotNull(property, "property");
      return this.getter.invoke(thisRef, property);
    }

    @Override
    public void setValue(R thisRef, KProperty<?> property, T value) {
      Intrinsics.checkParameterIsNotNull(thisRef, "thisRef");
      Intrinsics.checkParameterIsNotNull(property, "property");
      this.setter.invoke(thisRef, value, property);
    }
  }
}
