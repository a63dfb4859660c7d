/*
 * Compares values for sorting: kind 0 orders JSON objects by integer priority, highest first, and
 * any other kind orders strings by their natural compareTo order.
 */
package welvevan;

import java.util.Comparator;

import org.json.JSONObject;

public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        switch (kind) {
            case 0: {
                // Higher "priority" first.
                JSONObject a1 = (JSONObject) first;
                JSONObject a2 = (JSONObject) second;
                // The arguments are swapped to get descending order, and a missing priority counts
                // as 0; priorities 5 and 2 give compare(2, 5) = -1, so 5 sorts first, and equal
                // priorities give 0.
                return Integer.compare(a2.optInt("priority", 0), a1.optInt("priority", 0));
            }
            default:
                return ((String) first).compareTo((String) second);
        }
    }
}
