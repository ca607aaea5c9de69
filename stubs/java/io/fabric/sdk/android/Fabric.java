// Stand-in for Fabric: the first call to with(...) records its kits and marks Fabric initialised;
// later calls return the same instance, as in the real SDK. Nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class Fabric {
    private static volatile Fabric singleton;

    private final Map<Class<?>, Kit> kits = new LinkedHashMap<>();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        synchronized (Fabric.class) {
            if (singleton == null) {
                Fabric fabric = new Fabric();
                for (Kit kit : kits) {
                    fabric.kits.put(kit.getClass(), kit);
                }
                singleton = fabric;
            }
            return singleton;
        }
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    public static <T extends Kit> T getKit(Class<T> type) {
        if (singleton == null) {
            throw new IllegalStateException("Must Initialize Fabric before using singleton()");
        }
        return type.cast(singleton.kits.get(type));
    }
}
