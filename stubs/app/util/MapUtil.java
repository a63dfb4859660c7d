// Stand-in for Kotlin's internal map capacity helper (mapCapacity), delegating to the stdlib's.
package app.util;

import kotlin.collections.MapsKt;

public final class MapUtil {
    public static int mapCapacity(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }
}
