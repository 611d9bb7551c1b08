/*
 * Watches package install, update, change and removal broadcasts and, when the affected package is
 * fennevio.apps.undelete.key, calls notifyReEnabled on the ad injector for any of those four
 * actions. The injector is resolved lazily from the dependency registry through AdInjectorFactory,
 * so broadcasts about other packages never resolve it.
 */
package fennevio.apps.undelete.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import tiny.lib.ads.AdInjector;
import tiny.lib.log.TinyLog;

public final class KeyPackageReceiver extends BroadcastReceiver {
    /**
     * Kotlin property metadata for the lazily delegated adInjector property; index 0 is read by
     * the getter.
     */
    private static final KProperty[] $$delegatedProperties = {(KProperty) Reflection.property1(new PropertyReference1Impl(
            Reflection.getOrCreateKotlinClass(KeyPackageReceiver.class), "adInjector",
            "getAdInjector()Ltiny/lib/ads/AdInjector;"))};

    /**
     * Per receiver instance, the factory runs on the first getAdInjector call and its result is
     * cached for later calls.
     */
    private final Lazy<AdInjector> adInjector$delegate = LazyKt.lazy((Function0) AdInjectorFactory.INSTANCE);

    protected final AdInjector getAdInjector() {
        Lazy<AdInjector> lazy = this.adInjector$delegate;
        KProperty property = $$delegatedProperties[0];
        return lazy.getValue();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(intent, "intent");
        String action = intent.getAction();
        if (action != null) {
            // Only package install, update, change and removal broadcasts are handled
            switch (action) {
                case "android.intent.action.PACKAGE_REPLACED":
                    break;
                case "android.intent.action.PACKAGE_CHANGED":
                    break;
                case "android.intent.action.PACKAGE_REMOVED":
                    break;
                case "android.intent.action.PACKAGE_ADDED":
                    break;
                default:
                    return;
            }
            try {
                Uri data = intent.getData();
                // For package broadcasts the data URI has the form package:<name>, so the decoded
                // scheme-specific part is the package name; a missing URI is skipped.
                if (data != null && "fennevio.apps.undelete.key".equals(Uri.decode(data.getEncodedSchemeSpecificPart()))) {
                    getAdInjector().notifyReEnabled();
                }
            } catch (Exception e) {
                // Any failure, including one from resolving or notifying the injector, is logged
                // rather than thrown out of onReceive.
                TinyLog.warnWithThrowable("safeCall", (Throwable) e, new Object[0]);
            }
        }
    }
}
