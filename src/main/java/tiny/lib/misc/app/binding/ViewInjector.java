/*
 * Maps resource path strings such as "R.id.title" to ids through a native-backed batch resolver
 * and a process-wide cache, then applies those ids by reflection. inject walks an activity's class
 * chain and binds ResourceBind fields to the views found by resolved id. It binds ViewInject
 * fields to the content root or to the first ExActionBar inside it. applyContentLayout calls
 * setContentView for every ActivityLayout in the chain, starting with the base class. An
 * unresolvable path raises an exception, while a resolved id with no matching view leaves its
 * field untouched.
 */
package tiny.lib.misc.app.binding;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import tiny.lib.misc.InstanceFactory;
import tiny.lib.misc.annotation.ActivityLayout;
import tiny.lib.misc.annotation.ModuleInfo;
import tiny.lib.misc.annotation.ResourceBind;
import tiny.lib.misc.annotation.ViewInject;
import tiny.lib.misc.app.ViewListProvider;
import tiny.lib.misc.embedded.MiscBase;
import tiny.lib.misc.embedded.NativeLoader;
import tiny.lib.misc.embedded.StringUtils;
import tiny.lib.misc.layout.ExActionBar;
import tiny.lib.misc.licensing.LicenseHelper;

/**
 * Reflection-based binding of annotated fields to views and of layout resources to activities.
 */
public class ViewInjector {

    /**
     * Keeps both directions, so injectChildViews can turn a child's view id back into the resource
     * name it was requested under.
     */
    protected static class BiMap<K, V> {
        private final HashMap<K, V> forward = new HashMap<K, V>();
        private final HashMap<V, K> backward = new HashMap<V, K>();

        public V getByKey(K key) {
            return forward.get(key);
        }

        public K getByValue(V value) {
            return backward.get(value);
        }

        /**
         * Returns the previous value for key; when two keys share a value, getByValue answers with
         * the key that was put last.
         */
        public V put(K key, V value) {
            backward.put(value, key);
            return forward.put(key, value);
        }
    }

    /**
     * Shared by every resolve method and never cleared here, so once a path has resolved, later
     * cached lookups of it skip the native resolver.
     */
    private static HashMap<String, Integer> resourceIdCache = new HashMap<String, Integer>();

    static void resolveIds(Map<String, Integer> resourceMap) {
        resolveIds(resourceMap, true);
    }

    /**
     * Fills resourceMap's values in place: cached names are answered from resourceIdCache, and the
     * rest go to the resolver in a single call. With useCache false, every key is queried and the
     * empty-name check is skipped, but the results are still written to the cache.
     */
    static void resolveIds(Map<String, Integer> resourceMap, boolean useCache) {
        NativeLoader.loadLibrary(MiscBase.class);
        List<String> queryNames = new ArrayList<String>();
        if (useCache) {
            for (String name : resourceMap.keySet()) {
                if (StringUtils.isEmpty(name))
                    throw new RuntimeException("Can't resolve resource " + name);

                final Integer foundId = resourceIdCache.get(name);
                if (foundId != null) {
                    resourceMap.put(name, foundId);
                } else {
                    queryNames.add(name);
                }
            }
        } else {
            queryNames.addAll(resourceMap.keySet());
        }
        if (queryNames.size() > 0) {
            final String[] pathList = queryNames
                    .toArray(new String[queryNames.size()]);
            final int[] idList = new int[pathList.length];
            // The resolver fills idList in the same order as pathList, and a false return fails
            // the whole batch.
            if (!LicenseHelper.resolveResources(InstanceFactory.getContext(),
                    pathList, idList)) {
                throw new RuntimeException("General error in resources!");
            }
            for (int j = 0, e = pathList.length; j < e; ++j) {
                // An id of 0 means the path was not found, and the first such path aborts the loop
                // with Resources.NotFoundException. Example: paths ["R.id.a", "R.id.b"] resolving
                // to [5, 0] cache R.id.a as 5 and then throw for R.id.b.
                if (idList[j] != 0) {
                    resourceIdCache.put(pathList[j], idList[j]);
                    resourceMap.put(pathList[j], idList[j]);
                } else {
                    throw new Resources.NotFoundException(pathList[j]);
                }
            }
        }
    }

    static BiMap<String, Integer> resolveIdMap(Collection<String> resourceNames) {
        return resolveIdMap(resourceNames, true);
    }

    /**
     * Performs the same lookup as resolveIds but returns a new BiMap instead of filling a caller's
     * map; a name listed twice simply stores the same pair twice.
     */
    static BiMap<String, Integer> resolveIdMap(Collection<String> resourceNames, boolean useCache) {
        NativeLoader.loadLibrary(MiscBase.class);
        final BiMap<String, Integer> result = new BiMap<String, Integer>();
        List<String> queryNames = new ArrayList<String>();
        if (useCache) {
            for (String name : resourceNames) {
                if (StringUtils.isEmpty(name))
                    throw new RuntimeException("Can't resolve resource " + name);

                final Integer foundId = resourceIdCache.get(name);
                if (foundId != null) {
                    result.put(name, foundId);
                } else {
                    queryNames.add(name);
                }
            }
        } else {
            queryNames.addAll(resourceNames);
        }
        if (queryNames.size() > 0) {
            final String[] pathList = queryNames
                    .toArray(new String[queryNames.size()]);
            final int[] idList = new int[pathList.length];
            if (!LicenseHelper.resolveResources(InstanceFactory.getContext(),
                    pathList, idList)) {
                throw new RuntimeException("General error in resources!");
            }
            for (int j = 0, e = pathList.length; j < e; ++j) {
                if (idList[j] != 0) {
                    resourceIdCache.put(pathList[j], idList[j]);
                    result.put(pathList[j], idList[j]);
                } else {
                    throw new Resources.NotFoundException(pathList[j]);
                }
            }
        }
        return result;
    }

    /**
     * Example: the first call for "R.id.title" misses the cache and resolves through a one-entry
     * map with useCache false, which stores the id. Later calls return the cached value. An empty
     * path throws before any lookup.
     */
    static int resolveId(String resourcePath) {

        if (StringUtils.isEmpty(resourcePath))
            throw new RuntimeException("Can't resolve resource " + resourcePath);

        int result;
        final Integer foundId = resourceIdCache.get(resourcePath);
        if (foundId != null) {
            result = foundId;
        } else {
            HashMap<String, Integer> map = new HashMap<String, Integer>();
            map.put(resourcePath, null);
            resolveIds(map, false);
            result = map.get(resourcePath);
        }
        return result;
    }

    /**
     * Holds a class's own ActivityLayout annotation and its setContentView(int) method, which is
     * looked up only when the annotation is present.
     */
    static class ContentLayoutHolder {

        final Class<?> targetClass;

        final ActivityLayout annotation;

        final Method setContentViewMethod;

        ContentLayoutHolder(Class<?> targetClass) {

            this.targetClass = targetClass;
            annotation = targetClass.getAnnotation(ActivityLayout.class);
            Method method = null;
            if (annotation != null) {
                try {
                    // getMethod finds public methods, including inherited ones, so an Activity
                    // subclass finds the setContentView(int) that Activity declares.
                    method = targetClass.getMethod("setContentView", int.class);
                } catch (NoSuchMethodException e) {
                    throw new RuntimeException("Can't find setContentView from "
                            + targetClass.getName());
                }
                method.setAccessible(true);
            }
            setContentViewMethod = method;
        }
    }

    /**
     * Follows the same pattern for ModuleInfo and addPreferencesFromResource(int); an annotated
     * class without that public method fails in the constructor.
     */
    static class PreferenceHolder {
        final Class<?> targetClass;
        final ModuleInfo annotation;
        final Method addPreferencesMethod;

        PreferenceHolder(Class<?> targetClass) {

            this.targetClass = targetClass;
            annotation = targetClass
                    .getAnnotation(ModuleInfo.class);
            Method method = null;
            if (annotation != null) {
                try {
                    method = targetClass.getMethod(
                            "addPreferencesFromResource", int.class);
                } catch (NoSuchMethodException e) {
                    throw new RuntimeException(
                            "Can't find addPreferencesFromResource form "
                                    + targetClass.getName());
                }
                method.setAccessible(true);
            }
            addPreferencesMethod = method;
        }
    }

    static class FieldBinding<T, A extends Annotation> {

        public final T field;
        public final A annotation;
        /**
         * Links to another binding for the same resource name; in these files only
         * FragmentInjector builds such chains.
         */
        public FieldBinding<T, A> next;

        public FieldBinding(T field, A annotation) {
            this.field = field;
            this.annotation = annotation;
        }
    }

    /**
     * stopHere itself is scanned, and the walk ends at its superclass; with null it ends at
     * Activity. The content root is looked up before any field is set, so setContentView must
     * already have run.
     */
    public static void inject(Activity activity, View target, Class<?> stopHere) {
        Class<?> targetClass = activity.getClass();
        Class<?> masterClass = stopHere == null ? Activity.class : stopHere.getSuperclass();
        ExActionBar bar = null;
        final View contentView = findContentView(activity);

        try {
            boolean barFinished = false;
            ArrayList<String> names = new ArrayList<String>();
            HashMap<String, FieldBinding<Field, ResourceBind>> bindings = new HashMap<String, FieldBinding<Field, ResourceBind>>();
            while (targetClass != null) {
                if (!targetClass.equals(masterClass)) {
                    final Field[] declaredFields = targetClass
                            .getDeclaredFields();
                    for (Field field : declaredFields) {
                        ResourceBind resourceBind = field
                                .getAnnotation(ResourceBind.class);
                        if (resourceBind != null) {
                            field.setAccessible(true);
                            final String name = resourceBind.name();
                            // A later field with the same name replaces the earlier binding, so
                            // for a shared name only the superclass-most field is bound, while
                            // names keeps every occurrence.
                            bindings.put(name, new FieldBinding<Field, ResourceBind>(
                                    field, resourceBind));
                            names.add(name);
                        } else {
                            final ViewInject viewInject = field.getAnnotation(ViewInject.class);
                            if (viewInject != null) {
                                field.setAccessible(true);
                                switch (viewInject.type()) {
                                    case ExActionBar: {
                                        // The view tree is searched for the action bar at most
                                        // once per call, however many fields ask for it, and a
                                        // null result is reused as well.
                                        if (!barFinished) {
                                            bar = findActionBar(contentView);
                                            barFinished = true;
                                        }
                                        field.set(activity, bar);
                                    }
                                    break;
                                    case ContentView: {
                                        field.set(activity, contentView);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    targetClass = targetClass.getSuperclass();
                } else {
                    break;
                }
            }
            if (names.size() > 0) {
                BiMap<String, Integer> prepared = resolveIdMap(names);
                for (FieldBinding<Field, ResourceBind> binding : bindings.values()) {
                    final Integer resourceId = prepared.getByKey(binding.annotation.name());
                    if (resourceId != null) {
                        View childView;
                        // A given target limits the search to its subtree; otherwise the
                        // activity's whole window is searched.
                        if (target == null) {
                            childView = activity.findViewById(resourceId);
                        } else {
                            childView = target.findViewById(resourceId);
                        }
                        if (childView != null) {
                            Class<?> clazz = childView.getClass();
                            // Buttons always get the activity as click listener
                            if (binding.annotation.optional() || Button.class == clazz
                                    || ImageButton.class == clazz
                                    || Button.class.isAssignableFrom(clazz)) {
                                // The separate ImageButton test is needed because ImageButton does
                                // not extend Button; this cast requires the activity to implement
                                // View.OnClickListener.
                                childView.setOnClickListener((View.OnClickListener) activity);
                            }
                            binding.field.set(activity, childView);
                            if (childView instanceof ViewListProvider) {
                                injectChildViews((ViewListProvider) childView, activity, bindings, prepared);
                            }
                        }
                    } else {
                        throw new NullPointerException("Can't resolve resource " + binding.annotation.name());
                    }
                }
            }
        } catch (Exception e) {
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            else
                throw new RuntimeException(e);
        }
        // After binding, the found bar shows the activity's title and is set unchecked with its
        // actions disabled.
        if (bar != null) {
            bar.setText(activity.getTitle());
            bar.setChecked(false);
            bar.setActionsEnabled(false);
        }
    }

    /**
     * Each child's view id is mapped back to a name through prepared, so only children whose ids
     * were among the requested names are bound. Nested providers are walked recursively, and a
     * binding's next chain is not followed here.
     */
    static void injectChildViews(ViewListProvider childViews, Object target, Map<String, FieldBinding<Field, ResourceBind>> bindings, BiMap<String, Integer> prepared) throws IllegalAccessException {
        for (View child : childViews.getViews()) {
            final String name = prepared.getByValue(child.getId());
            if (name != null) {
                FieldBinding<Field, ResourceBind> childBinding = bindings.get(name);
                if (childBinding != null) {
                    childBinding.field.set(target, child);
                    if (child instanceof ViewListProvider) {
                        injectChildViews((ViewListProvider) child, target, bindings, prepared);
                    }
                }
            }
        }
    }

    /**
     * Returns the root of the layout set by setContentView, which is the first child of the
     * android.R.id.content frame, or null when that frame is missing or still empty.
     */
    private static View findContentView(Activity activity) {

        View result = activity.findViewById(android.R.id.content);
        if (result != null && result instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) result;
            if (viewGroup.getChildCount() > 0) {
                result = viewGroup.getChildAt(0);
            } else {
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Searches depth-first in child order and checks a view before its children, returning the
     * first ExActionBar and stopping as soon as one is found.
     */
    private static ExActionBar findActionBar(View contentRoot) {
        ExActionBar result = null;
        if (contentRoot != null) {
            if (contentRoot instanceof ExActionBar) {
                result = (ExActionBar) contentRoot;
            } else if (contentRoot instanceof ViewGroup) {
                final ViewGroup group = (ViewGroup) contentRoot;
                final int childCount = group.getChildCount();
                for (int i = 0; result == null && i < childCount; ++i) {
                    result = findActionBar(group.getChildAt(i));
                }
            }
        }
        return result;
    }

    public static void applyContentLayout(Activity activity) {
        Class<?> targetClass = activity.getClass();
        // The stack is filled from the runtime class upward, so popping applies layouts from the
        // topmost superclass down. Example: MainActivity extends BaseActivity extends Activity
        // pushes MainActivity, then BaseActivity. It calls BaseActivity's layout first and
        // MainActivity's last, and that last setContentView decides the final content.
        Stack<ContentLayoutHolder> parentList = new Stack<ContentLayoutHolder>();
        while (targetClass != null) {
            if (!targetClass.equals(Activity.class)) {
                parentList.push(new ContentLayoutHolder(targetClass));
                targetClass = targetClass.getSuperclass();
            } else {
                break;
            }
        }
        try {
            while (parentList.empty() == false) {
                final ContentLayoutHolder layoutHolder = parentList.pop();
                if (layoutHolder.annotation != null) {
                    // A layout path that is empty or cannot be resolved throws here, after earlier
                    // layouts were applied and before any later ones.
                    layoutHolder.setContentViewMethod.invoke(activity, resolveId(layoutHolder.annotation.layout()));
                }
            }
        } catch (Exception e) {
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            else
                throw new RuntimeException("Applying ContentLayout failed", e);
        }
    }

    /**
     * Shared by all callers in the process; nothing in this class resets it.
     */
    private static int nextId = 1;

    /**
     * Get next id. The id is initialized to 1.
     *
     * @return the id
     */
    public static int nextId() {
        // The post-increment returns the old value, so successive calls yield 1, 2, 3 and so on.
        return nextId++;
    }
}
