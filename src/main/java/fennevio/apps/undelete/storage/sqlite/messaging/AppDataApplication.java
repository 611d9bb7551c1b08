/*
 * Describes one app whose data can be recovered and resolves how it is shown. loadIfValid looks
 * the package up by id through the PackageManager. When the package is found it records the
 * PackageInfo, fills label, description and icon from the given resource ids, or from the package
 * itself where an id is 0, and returns the answer of the valid predicate. When anything on that
 * path throws, such as a lookup of a missing package, each value takes its fallback id, then its
 * default id, and the call returns false. Equality and hashing cover only the constructor
 * arguments, not the loaded display state.
 */
package fennevio.apps.undelete.storage.sqlite.messaging;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AppDataApplication {
    /**
     * The display fields start null and are set only by loadIfValid; a failed load leaves a value
     * untouched when both its fallback id and its default id are 0.
     */
    private Drawable icon;
    private CharSequence label;
    private CharSequence description;
    private PackageInfo packageInfo;
    private final int type;

    public final int getType() {
        return type;
    }

    private final String id;
    private final int defaultName;
    private final int defaultDescription;
    private final int defaultIcon;
    private final int fallBackName;
    private final int fallBackDescription;
    private final int fallBackIcon;
    private final Function1<PackageInfo, Boolean> valid;

    public final CharSequence getLabel() {
        return label;
    }

    public final Drawable getIcon() {
        return icon;
    }

    public final CharSequence getDescription() {
        return description;
    }

    public final PackageInfo getPackageInfo() {
        return packageInfo;
    }

    /**
     * True only after a successful lookup; it stays true after a later failed call, since the
     * catch path never clears packageInfo.
     */
    public final boolean isInstalled() {
        return (packageInfo != null);
    }


    public final boolean loadIfValid(Context ctx) {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(id, 0);
            if (info != null) {
                PackageInfo i = info;
                packageInfo = i;
                if (defaultName != 0) {
                    label = ctx.getString(defaultName);
                } else {
                    CharSequence charSequence = i.applicationInfo.loadLabel(ctx.getPackageManager());
                    label = (charSequence != null) ? charSequence : ctx.getString(defaultName);
                }

                if (defaultDescription != 0) {
                    description = ctx.getString(defaultDescription);
                } else {
                    // Without a description resource, the package's versionName is shown instead.
                    description = i.versionName;
                }

                if (defaultIcon != 0) {
                    icon = ctx.getResources().getDrawable(defaultIcon);
                } else {
                    icon = i.applicationInfo.loadIcon(ctx.getPackageManager());
                }

                if (packageInfo == null) throw new RuntimeException();
                // An exception thrown by the predicate also lands in the catch block, so the
                // fallbacks overwrite the values just loaded.
                return ((Boolean) valid.invoke(i)).booleanValue();
            }
        } catch (Exception e) {
            // Each display value prefers its fallback id and then its default id; when both are 0
            // the value keeps whatever it held before.
            if (fallBackIcon != 0) {
                icon = ctx.getResources().getDrawable(fallBackIcon);
            } else if (defaultIcon != 0) {
                icon = ctx.getResources().getDrawable(defaultIcon);
            }
            if (fallBackName != 0) {
                label = ctx.getString(fallBackName);
            } else if (defaultName != 0) {
                label = ctx.getString(defaultName);
            }

            if (fallBackDescription != 0) {
                description = ctx.getString(fallBackDescription);
            } else if (defaultDescription != 0) {
                description = ctx.getString(defaultDescription);
            }
        }

        // Reached after the catch block, or when getPackageInfo returns null.
        return false;
    }

    public AppDataApplication(int type, String id, int defaultName, int defaultDescription, int defaultIcon, int fallBackName, int fallBackDescription, int fallBackIcon, Function1<? super PackageInfo, Boolean> valid) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        Intrinsics.checkParameterIsNotNull(valid, "valid");
        this.type = type;
        this.id = id;
        this.defaultName = defaultName;
        this.defaultDescription = defaultDescription;
        this.defaultIcon = defaultIcon;
        this.fallBackName = fallBackName;
        this.fallBackDescription = fallBackDescription;
        this.fallBackIcon = fallBackIcon;
        this.valid = (Function1<PackageInfo, Boolean>) valid;
    }

    /**
     * Kotlin default-argument bridge: each bit of n from 4 to 128 replaces the matching int
     * argument with 0, and bit 256 replaces valid with a predicate that is always true. For
     * example, n = 256 with a null valid keeps every id given and accepts any package. Bits 1 and
     * 2 are never read, so type and id are always taken as given.
     */
    public AppDataApplication(int type, String id, int defaultName, int defaultDescription, int defaultIcon, int fallBackName, int fallBackDescription, int fallBackIcon, Function1<? super PackageInfo, Boolean> valid, int n, DefaultConstructorMarker defaultConstructorMarker) {
        this(type, id, (n & 4) != 0 ? 0 : defaultName, (n & 8) != 0 ? 0 : defaultDescription, (n & 16) != 0 ? 0 : defaultIcon, (n & 32) != 0 ? 0 : fallBackName, (n & 64) != 0 ? 0 : fallBackDescription, (n & 128) != 0 ? 0 : fallBackIcon, (n & 256) != 0 ? (Function1<? super PackageInfo, Boolean>) (it -> true) : valid);
    }

    @Override
    public boolean equals(Object o) {
        {
            if (this != o) {
                if (!(o instanceof AppDataApplication)) {
                    return false;
                }
                AppDataApplication that = (AppDataApplication) o;
                // valid is compared with its own equals, so whether two separate function objects
                // count as equal depends on that implementation.
                if (this.type == that.type && Intrinsics.areEqual(this.id, that.id) && this.defaultName == that.defaultName && this.defaultDescription == that.defaultDescription && this.defaultIcon == that.defaultIcon && this.fallBackName == that.fallBackName && this.fallBackDescription == that.fallBackDescription && this.fallBackIcon == that.fallBackIcon && Intrinsics.areEqual(this.valid, that.valid)) {
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hashCode = this.type;
        {
            String id = this.id;
            hashCode = hashCode * 31 + ((id != null) ? id.hashCode() : 0);

            hashCode = hashCode * 31 + defaultName;
            hashCode = hashCode * 31 + defaultDescription;
            hashCode = hashCode * 31 + defaultIcon;
            hashCode = hashCode * 31 + fallBackName;
            hashCode = hashCode * 31 + fallBackDescription;
            hashCode = hashCode * 31 + fallBackIcon;

            Function1<PackageInfo, Boolean> valid = this.valid;
            hashCode = hashCode * 31 + ((valid != null) ? valid.hashCode() : 0);

        }
        return hashCode;
    }

    @Override
    public String toString() {
        return "AppDataApplication(type=" + type + ", id=" + id + ", defaultName=" + defaultName + ", defaultDescription=" + defaultDescription + ", defaultIcon=" + defaultIcon + ", fallBackName=" + fallBackName + ", fallBackDescription=" + fallBackDescription + ", fallBackIcon=" + fallBackIcon + ", valid=" + valid + ")";
    }

}
