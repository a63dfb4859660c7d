// Stand-in for GroMore's bridge call helper: fills the call id and result type of a bridge call.
package bridge;

import android.util.SparseArray;

public final class BridgeArgs {
    public static void prepare(int callId, SparseArray<Object> args, int idKey, int typeKey, Class type) {
        args.put(idKey, callId);
        args.put(typeKey, type);
    }
}
