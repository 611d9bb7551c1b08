/*
 * Wraps a list item view and stores itself in the view's tag so from() can recover it later. On
 * construction it fills every field marked with ResourceBind with the child view whose resource
 * name the annotation gives. collectFields walks from the runtime class up to, but not including,
 * ExViewHolder, so fields declared on ExViewHolder or its ancestors are never bound.
 */
package tiny.lib.misc.app;

import android.content.Context;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.annotation.ResourceBind;
import tiny.lib.misc.context.ContextAccessor;
import tiny.lib.misc.embedded.ResourceUtils;

public class ExViewHolder extends ContextAccessor {

    private static final ConcurrentHashMap<Class<?>, Constructor<?>> constructorCache = new ConcurrentHashMap<>();

    private final Context context;
    public final View itemView;

    public ExViewHolder(View itemView) {
        super(itemView.getContext());
        context = itemView.getContext();
        this.itemView = itemView;
        itemView.setTag(this);
        bindAnnotatedViews();
    }

    private void bindAnnotatedViews() {
        for (Field field : collectFields(getClass())) {
            ResourceBind resBind = field.getAnnotation(ResourceBind.class);
            if (resBind != null) {
                // The name is resolved to an id through ResourceUtils; if no child has that id,
                // findViewById returns null and the field is set to null.
                View resView = getView(ResourceUtils.getResourceId(context, resBind.name()));
                try {
                    field.setAccessible(true);
                    field.set(this, resView);
                } catch (Exception e) {
                    TinyLog.errorWithThrowable("ExViewHolder.initFields()", e);
                }
            }
        }
    }

    private static List<Field> collectFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != ExViewHolder.class; c = c.getSuperclass()) {
            fields.addAll(Arrays.asList(c.getDeclaredFields()));
        }
        return fields;
    }

    public <T extends View> T findView(int id) { return (T)itemView.findViewById(id); }

    public <T extends View> T getView(int id) { return (T)itemView.findViewById(id); }

    public static <T extends ExViewHolder> T from(View view) {
        Object tag = view.getTag();
        // A view without a tag throws here; a tag of the wrong holder type fails with
        // ClassCastException where the caller assigns the result.
        if (tag == null) throw new NullPointerException("View does not have holder in tag");
        return (T)tag;
    }

}
