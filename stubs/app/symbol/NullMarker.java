// Stand-in for kotlinx's internal NULL symbol (kotlinx.coroutines.internal.NULL), which a state
// flow stores in place of null.
package app.symbol;

public final class NullMarker {
    public static final Object value = new Object();
}
