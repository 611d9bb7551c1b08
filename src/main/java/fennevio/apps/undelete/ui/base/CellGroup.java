/*
 * Holds a named group of ValueSource cells along with its list UI state: an id, an expanded flag,
 * its own check flag and a map of Integer keys to Boolean selection flags. Equality and hashing
 * use only key and displayName. Two groups with the same names therefore compare equal, and
 * collide in hash sets, even when their cells, id or state differ.
 */
package fennevio.apps.undelete.ui.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import fennevio.apps.undelete.storage.sqlite.ValueSource;

public final class CellGroup {

    private final String key;

    private final String displayName;

    /**
     * Mutable and left out of equals and hashCode, so changing it does not move a group within a
     * hash set.
     */
    private long id;

    private final List<ValueSource> cells;

    /**
     * Starts empty; the getter returns this map itself, so callers that change it change the
     * group's selection directly.
     */
    private HashMap<Integer, Boolean> selection;

    private boolean expanded;

    /** The group's own check box, apart from its children's selection. */
    private boolean checked;

    public final String getKey ( ) {
        return this.key;
    }

    public final String getDisplayName ( ) {
        return this.displayName;
    }

    public final long getId ( ) {
        return this.id;
    }

    public final void setId ( long value ) {
        this.id = value;
    }

    /**
     * Returns the list itself, not a copy; cells are added through it.
     */
    public final List<ValueSource> getCells ( ) {
        return this.cells;
    }

    public final HashMap<Integer, Boolean> getSelection ( ) {
        return this.selection;
    }

    public final void setExpanded ( boolean value ) {
        this.expanded = value;
    }

    public final boolean isExpanded ( ) {
        return this.expanded;
    }

    public final void setChecked ( boolean value ) {
        this.checked = value;
    }

    public final boolean isChecked ( ) {
        return this.checked;
    }

    @Override
    public boolean equals ( Object other ) {
        if ( this != other ) {
            if ( other instanceof CellGroup ) {
                CellGroup group = (CellGroup) other;
                if ( Intrinsics.areEqual( (Object) this.key, (Object) group.key ) && Intrinsics.areEqual( (Object) this.displayName, (Object) group.displayName ) ) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode ( ) {
        String key = this.key;
        // Example: key "a" (hash 97) and displayName "b" (hash 98) give 97 * 31 + 98 = 3105.
        int result = ( key != null ? key.hashCode() : 0 ) * 31;
        String displayName = this.displayName;
        return result + ( displayName != null ? displayName.hashCode() : 0 );
    }

    @Override
    public String toString ( ) {
        return "CellGroup(key=" + this.key + ", displayName=" + this.displayName + ")";
    }

    public CellGroup ( String key, String displayName ) {
        super();
        // A null key or displayName throws here, so both fields are never null afterwards.
        Intrinsics.checkParameterIsNotNull( key, "key" );
        Intrinsics.checkParameterIsNotNull( displayName, "displayName" );
        this.key = key;
        this.displayName = displayName;
        this.cells = new ArrayList<>();
        this.selection = new HashMap<>();
    }
}
