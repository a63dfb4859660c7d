// Stand-in for Kotlin's internal continuation base that can be wrapped by its dispatcher
// (ContinuationImpl.intercepted).
package app.coroutine;

import kotlin.coroutines.Continuation;

public interface InterceptableContinuation {
    Continuation<Object> intercepted();
}
