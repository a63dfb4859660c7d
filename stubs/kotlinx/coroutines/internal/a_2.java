// Stand-in for kotlinx's internal resume of a dispatched continuation (DispatchedContinuationKt
// resumeCancellableWith, shrunk by R8 to a_2.c): resumes the continuation with the result.
package kotlinx.coroutines.internal;

import kotlin.coroutines.Continuation;

public final class a_2 {
    public static void c(Object result, Continuation continuation) {
        continuation.resumeWith(result);
    }
}
