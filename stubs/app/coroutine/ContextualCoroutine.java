// Stand-in for Kotlin's coroutine made from a plain suspend function when the completion has a
// context (createCoroutineFromSuspendFunction, ContinuationImpl).
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public class ContextualCoroutine extends ProbeCoroutine {
    final CoroutineContext context;

    public ContextualCoroutine(Continuation<?> completion, CoroutineContext context, Object block, Object receiver) {
        super(block, completion, receiver);
        this.context = context;
    }

    @Override
    public CoroutineContext getContext() {
        return context;
    }
}
