// Stand-in for Fabric's io.fabric.sdk.android.Fabric (Fabric SDK, not served): keeps the kits it is
// given and hands them back by class; sends nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class Fabric {
    private static Fabric singleton;
    private final Map<Class<? extends Kit>, Kit> kits = new LinkedHashMap<>();

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        // Later calls still add kits; real Fabric ignores them.
        for (Kit kit : kits) {
            kit.attach(context.getApplicationContext());
            singleton.kits.put(kit.getClass(), kit);
        }
        return singleton;
    }

    public static synchronized <T extends Kit> T getKit(Class<T> cls) {
        if (singleton == null) {
            throw new IllegalStateException("Must Initialize Fabric before using singleton()");
        }
        return cls.cast(singleton.kits.get(cls));
    }
}
