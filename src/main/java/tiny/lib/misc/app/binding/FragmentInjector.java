/*
 * Binds a support Fragment's annotated fields to views and builds its content from a layout
 * annotation. injectFragment walks the fragment's class chain and collects ResourceBind fields by
 * resource name. It resolves all names in one batch, finds each view under the fragment's root and
 * writes it into its field. onCreateView finds an ActivityLayout annotation in the chain and
 * inflates the real layout, plus an optional loading layout, into a new FrameLayout. It passes
 * both to the fragment through LazyLoadView.
 */
package tiny.lib.misc.app.binding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.HashMap;

import tiny.lib.misc.annotation.ActivityLayout;
import tiny.lib.misc.annotation.ResourceBind;
import tiny.lib.misc.app.LazyLoadView;
import tiny.lib.misc.app.ViewListProvider;
import tiny.lib.misc.embedded.StringUtils;
import tiny.lib.misc.layout.LayoutBuilder;

public class FragmentInjector extends ViewInjector {

    private static int resolveLayoutId(ActivityLayout layoutAnnotation) {
        return resolveId(layoutAnnotation.layout());
    }

    /**
     * The annotation's title holds the resource path of the loading layout, not display text.
     */
    private static int resolveLoadingId(ActivityLayout layoutAnnotation) {
        return resolveId(layoutAnnotation.title());
    }

    public static void injectFragment(Fragment activity, View target,
                                      Class<?> stopHere) {
        Class<?> targetClass = activity.getClass();

        try {
            // Fields declared in masterClass and its ancestors are skipped; stopHere itself is
            // excluded, and by default the walk stops at Fragment.
            Class<?> masterClass = stopHere == null ? Fragment.class : stopHere;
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
                            final FieldBinding<Field, ResourceBind> newBinding =
                                    new FieldBinding<Field, ResourceBind>(field, resourceBind);
                            // Fields that share one name form a chain: the newest binding stays in
                            // the map and points to the one it replaced. Example: a subclass field
                            // and a superclass field, both named "R.id.ok", end up as the
                            // superclass binding followed by the subclass binding. Both fields
                            // receive the same view.
                            final FieldBinding<Field, ResourceBind> oldBinding =
                                    bindings.put(resourceBind.name(), newBinding);
                            if (oldBinding != null) {
                                newBinding.next = oldBinding;
                            }
                        }
                    }
                    targetClass = targetClass.getSuperclass();
                } else {
                    break;
                }
            }

            // The fragment's own root view is used when no target is given, so the fragment's view
            // must already exist at this point.
            if (target == null) {
                target = activity.getView();
            }

            if (!bindings.isEmpty()) {
                // One batch lookup serves every name; a name that cannot be resolved throws
                // Resources.NotFoundException inside it, before any field is set.
                BiMap<String, Integer> prepared = resolveIdMap(bindings.keySet());
                for (FieldBinding<Field, ResourceBind> binding : bindings.values()) {
                    final Integer resourceId = prepared.getByKey(binding.annotation.name());
                    if (resourceId != null) {
                        View childView = target.findViewById(resourceId);
                        if (childView != null) {
                            do {
                                // The fragment becomes the click listener for optional bindings
                                // and for Button views, so it must implement View.OnClickListener,
                                // or this cast throws ClassCastException.
                                if (binding.annotation.optional() || Button.class.isAssignableFrom(childView.getClass())) {
                                    childView.setOnClickListener((View.OnClickListener) activity);
                                }
                                binding.field.set(activity, childView);
                                if (childView instanceof ViewListProvider) {
                                    // Views that provide their own child list have those children
                                    // bound too, by mapping each child's id back to a name in
                                    // prepared.
                                    injectChildViews((ViewListProvider) childView, activity, bindings, prepared);
                                }
                                binding = binding.next;
                            } while (binding != null);
                        }
                    } else {
                        throw new NullPointerException("Can't resolve resource " + binding.annotation.name());
                    }
                }
            }
        } catch (Exception e) {
            // Checked reflection errors such as IllegalAccessException are wrapped in a
            // RuntimeException; runtime exceptions propagate unchanged.
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            else
                throw new RuntimeException(e);
        }
    }

    /**
     * Returns a FrameLayout holding the fragment's layout, or null when no class in the chain
     * below Fragment carries ActivityLayout; the fragment must implement LazyLoadView.
     */
    public static View onCreateView(Fragment activity, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Class<?> targetClass = activity.getClass();

        tiny.lib.misc.util.collections.ClassStack<Class<?>> masterList = new tiny.lib.misc.util.collections.ClassStack<Class<?>>();
        while (targetClass != null) {
            if (!targetClass.equals(Fragment.class)) {
                masterList.add(targetClass);
                targetClass = targetClass.getSuperclass();
            } else {
                break;
            }
        }
        FrameLayout container2;
        try {
            ActivityLayout layoutAnnotation = null;
            // The first annotated class that the stack yields supplies the layout, and any other
            // annotations in the chain are ignored.
            while (masterList.isEmpty() == false && layoutAnnotation == null) {
                layoutAnnotation = masterList.takeNext().getAnnotation(
                        ActivityLayout.class);
            }
            View tempResult = null;
            container2 = null;
            if (layoutAnnotation != null) {
                container2 = new FrameLayout(inflater.getContext());
                ((LazyLoadView) activity).setLazy(layoutAnnotation.fullscreen());
                if (!StringUtils.isEmpty(layoutAnnotation.title())) {
                    // attachToRoot is false, so container only supplies layout parameters, and the
                    // loading view is placed into container2 by hand.
                    tempResult = inflater.inflate(resolveLoadingId(layoutAnnotation), container, false);
                    ((LazyLoadView) activity).setLoadingView(tempResult);
                    ((LazyLoadView) activity).setRealViewResId(resolveLayoutId(layoutAnnotation));
                    // In fullscreen mode the loading view is added first and made visible, and the
                    // real layout inflated next is drawn above it in the FrameLayout.
                    if (layoutAnnotation.fullscreen()) {
                        container2.addView(tempResult, LayoutBuilder.frameMatchParent().getParams());
                        tempResult.setVisibility(View.VISIBLE);
                    }
                }

                if (!StringUtils.isEmpty(layoutAnnotation.menu())) {
                }
                inflater.inflate(resolveLayoutId(layoutAnnotation), container2, true);
                // Otherwise the loading view is added after the real layout but hidden with GONE,
                // which leaves the real layout showing.
                if (tempResult != null && !layoutAnnotation.fullscreen()) {
                    tempResult.setVisibility(View.GONE);
                    container2.addView(tempResult,
                            LayoutBuilder.frameMatchParent().getParams());
                }
            }
        } catch (Exception e) {
            throw (RuntimeException) e;
        }
        return container2;
    }
}
