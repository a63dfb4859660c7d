// Stand-in for Kotlin's coroutine made from a plain suspend function when the completion has no
// context (createCoroutineFromSuspendFunction, RestrictedContinuationImpl): the first resume runs
// the block and hands its result to the completion.
package app.coroutine;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

public class ProbeCoroutine implements Continuation<Object> {
    final Function2 block;
    final Continuation completion;
    final Object receiver;

    public ProbeCoroutine(Object block, Continuation<?> completion, Object receiver) {
        this.block = (Function2) block;
        this.completion = completion;
        this.receiver = receiver;
    }

    @Override
    public CoroutineContext getContext() {
        return completion.getContext();
    }

    @Override
    public void resumeWith(Object result) {
        ResultKt.throwOnFailure(result);
        Object value = block.invoke(receiver, completion);
        if (value != IntrinsicsKt.getCOROUTINE_SUSPENDED()) completion.resumeWith(value);
    }
}
