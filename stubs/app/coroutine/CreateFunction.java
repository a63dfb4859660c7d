// Stand-in for Kotlin's internal base of compiled suspend lambdas (BaseContinuationImpl.create:
// a new coroutine of the lambda for a receiver and completion).
package app.coroutine;

import kotlin.coroutines.Continuation;

public interface CreateFunction {
    Continuation<Object> create(Object receiver, Continuation<?> completion);
}
