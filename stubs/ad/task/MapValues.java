// Stand-in for GroMore's adapter map helper (puts a value under an int key).
package ad.task;

import java.util.Map;

public final class MapValues {
    public static void put(Map map, int key, Object value) {
        map.put(key, value);
    }
}
