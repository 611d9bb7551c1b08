/*
 * Holds one column's position, type, name, nullability and default flag as read from a table
 * schema. Index and name are fixed after construction, while type, nullable and haveDefault have
 * setters, which BaseTable uses to rewrite an _id column. Equality and hashing cover all five
 * fields.
 */
package fennevio.apps.undelete.storage.sqlite.messaging;

import kotlin.jvm.internal.Intrinsics;

import fennevio.apps.undelete.storage.sqlite.ColumnType;

public final class ColumnDef {
    private int index;
    private ColumnType type;
    private String name;
    private boolean nullable;
    private boolean haveDefault;

    public final int getIndex() {
        return this.index;
    }

    /**
     * Changing type, nullable or haveDefault changes hashCode, so a definition should not be
     * changed while it sits in a hashed collection.
     */
    public final void setType(ColumnType type) {
        Intrinsics.checkParameterIsNotNull(type, "<set-?>");
        this.type = type;
    }

    public final ColumnType getType() {
        return this.type;
    }

    public final String getName() {
        return this.name;
    }

    public final void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public final void setHaveDefault(boolean haveDefault) {
        this.haveDefault = haveDefault;
    }

    /**
     * True when the column accepts null, so a record may carry no real value for it. A NOT NULL
     * column always holds one, its default or a given value.
     */
    public final boolean isOptional() {
        return this.nullable;
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof ColumnDef) {
                ColumnDef that = (ColumnDef) other;
                // Index and the flags are compared directly, type and name through areEqual, which
                // also treats two nulls as equal.
                if (this.index == that.index && Intrinsics.areEqual(this.type, that.type) && Intrinsics.areEqual(this.name, that.name) && this.nullable == that.nullable && this.haveDefault == that.haveDefault) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        int indexHash = this.index;
        ColumnType type = this.type;
        int result = 0;
        // The usual 31-multiplier combination over index, type, name, nullable and haveDefault in
        // that order, with a null type or name counting as 0 and each boolean as 1 or 0.
        int hash = (indexHash * 31 + (type != null ? type.hashCode() : 0)) * 31;
        String name = this.name;
        if (name != null) {
            result = name.hashCode();
        }

        result = (hash + result) * 31;
        result = (result + (this.nullable ? 1 : 0)) * 31;
        return result + (this.haveDefault ? 1 : 0);
    }

    public String toString() {
        return "ColumnDef(index=" + this.index + ", type=" + this.type + ", name=" + this.name + ", nullable=" + this.nullable + ", haveDefault=" + this.haveDefault + ")";
    }

    /**
     * Type and name must be non-null, or Intrinsics throws.
     */
    public ColumnDef(int index, ColumnType type, String name, boolean nullable, boolean haveDefault) {
        Intrinsics.checkParameterIsNotNull(type, "type");
        Intrinsics.checkParameterIsNotNull(name, "name");
        this.index = index;
        this.type = type;
        this.name = name;
        this.nullable = nullable;
        this.haveDefault = haveDefault;
    }
}
