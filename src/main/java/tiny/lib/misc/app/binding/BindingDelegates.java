/*
 * Supplies Kotlin read-only property delegates that look up a view or a preference on first read
 * and keep the result. Both delegates turn a resource path string into an id through
 * ViewInjector.resolveId. When no path is given, they build one from the property name: "R.id."
 * for views and "R.string." for preferences. The owning object arrives as thisRef, and its runtime
 * type decides where the lookup is made.
 */
package tiny.lib.misc.app.binding;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.Fragment;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

import java.util.ArrayList;

import tiny.lib.dialogs.AppContext;
import tiny.lib.misc.app.PreferenceHost;

public final class BindingDelegates {

    /**
     * The static initializer below runs after this null initializer and calls the private
     * constructor, so once the class has loaded, instance refers to the single object.
     */
    public static BindingDelegates instance = null;

    static {
        new BindingDelegates();
    }

    private BindingDelegates() {
        instance = this;
    }

    /**
     * Resolves a path such as "R.id.title" through the shared cache; an empty id makes resolveId
     * throw a RuntimeException.
     */
    public final int idOf(String id) {
        Intrinsics.checkParameterIsNotNull(id, "id");

        return ViewInjector.resolveId(id);
    }

    public static interface DelegateHost {

        public ArrayList<ViewDelegate<?, ?>> getDelegates();
    }

    /**
     * Finds one view under the owning Activity, Fragment or View on first read and returns the
     * same reference on later reads.
     */
    public static final class ViewDelegate<R, T extends View> implements ReadOnlyProperty<R, T> {
        private boolean resolved;
        private T view;
        private final String viewId;

        public ViewDelegate(String viewId) {
            this.viewId = viewId;
        }

        @Override
        public T getValue(R thisRef, KProperty<?> property) {
            Intrinsics.checkParameterIsNotNull(property, "property");
            // resolved is set before the lookup, so a null result is cached too. That covers a
            // fragment without a view yet, or a thisRef that is not an Activity, Fragment or View.
            // The null is returned on later reads until reset() clears it.
            if (!this.resolved) {
                this.resolved = true;
                if (thisRef instanceof Activity) {
                    Activity activity = (Activity) thisRef;
                    String id = this.viewId;
                    // Example: a property named "title" with no viewId resolves "R.id.title" and
                    // searches the activity's window.
                    this.view = (T) activity.findViewById(ViewInjector.resolveId(id != null ? id : "R.id." + property.getName()));
                } else if (thisRef instanceof Fragment) {
                    // A Fragment is searched through its root view, which is null before the
                    // fragment's view has been created.
                    View view = ((Fragment) thisRef).getView();
                    if (view != null) {
                        String id = this.viewId;
                        view = view.findViewById(ViewInjector.resolveId(id != null ? id : "R.id." + property.getName()));
                    } else {
                        view = null;
                    }
                    this.view = (T) view;
                } else if (thisRef instanceof View) {
                    View rootView = (View) thisRef;
                    String id = this.viewId;
                    this.view = (T) rootView.findViewById(ViewInjector.resolveId(id != null ? id : "R.id." + property.getName()));
                }
            }
            return view;
        }

        /**
         * Clears the cached view and the resolved flag, so the next read performs the lookup
         * again.
         */
        public final void reset() {
            this.resolved = false;
            this.view = (T) null;
        }
    }

    /**
     * Looks up a Preference whose key is the text of a string resource, and can register thisRef
     * as that preference's change and click listener.
     */
    public static final class PreferenceDelegate<R, T extends Preference> implements ReadOnlyProperty<R, T> {
        private boolean listenChanges;
        private boolean listenClicks;
        private T preference;
        private final String resourceKey;

        public PreferenceDelegate(String resourcePath, boolean onChange, boolean onClick) {
            this.resourceKey = resourcePath;
            listenChanges = onChange;
            listenClicks = onClick;
        }

        @Override
        public T getValue(R thisRef, KProperty<?> property) {
            Intrinsics.checkParameterIsNotNull(property, "property");
            // Only a non-null preference is cached, so a failed lookup is retried on the next
            // read.
            if (preference == null) {
                if (thisRef instanceof PreferenceHost) {
                    PreferenceHost preferenceHost = (PreferenceHost) thisRef;
                    AppContext appContext = AppContext.instance;
                    String key = resourceKey;
                    // Example: a property named "autoSync" without a resourceKey resolves
                    // "R.string.autoSync". That string's text, read through AppContext.instance,
                    // is the key passed to findPreference.
                    preference = (T) preferenceHost.findPreference(appContext.getString(ViewInjector.resolveId(key != null ? key : "R.string." + property.getName())));
                } else if (thisRef instanceof PreferenceActivity) {
                    PreferenceActivity preferenceActivity = (PreferenceActivity) thisRef;
                    AppContext appContext = AppContext.instance;
                    String key = resourceKey;
                    preference = (T) preferenceActivity.findPreference(appContext.getString(ViewInjector.resolveId(key != null ? key : "R.string." + property.getName())));
                }
                // Listeners are attached only on the read that first finds the preference, and
                // only when thisRef implements the matching interface; otherwise the flag has no
                // effect.
                if (listenChanges && (thisRef instanceof Preference.OnPreferenceChangeListener)) {
                    T current = preference;
                    if (current != null) {
                        current.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) thisRef);
                    }
                }
                if (listenClicks && (thisRef instanceof Preference.OnPreferenceClickListener)) {
                    T current = preference;
                    if (current != null) {
                        current.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) thisRef);
                    }
                }
            }
            // A preference that cannot be found, or a thisRef that is neither host type, ends in a
            // NullPointerException here rather than a null return.
            T current = preference;
            if (current == null) {
                Intrinsics.throwNpe();
            }
            return current;
        }
    }
}
