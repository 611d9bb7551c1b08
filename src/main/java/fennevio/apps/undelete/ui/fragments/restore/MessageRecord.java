/*
 * A row holder that serves one message's values by name through ValueSource. getCount returns the
 * long passed to the constructor. fetchValue looks the name up in the supplied map, which is kept
 * by reference, and gives null for a key the map lacks.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import kotlin.jvm.internal.Intrinsics;

import fennevio.apps.undelete.storage.sqlite.ValueSource;

import java.util.Map;

public final class MessageRecord implements ValueSource {
    private long id;
    private final Map<String, Object> values;

    public MessageRecord(long idValue, Map<String, ? extends Object> map) {
        Intrinsics.checkParameterIsNotNull(map, "map");

        this.id = idValue;
        this.values = (Map<String, Object>) map;
    }

    @Override
    public long getCount() {
        return this.id;
    }

    @Override
    public Object fetchValue(String name) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        return this.values.get(name);
    }

}
