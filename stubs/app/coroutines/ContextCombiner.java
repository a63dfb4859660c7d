// Stand-in for Kotlin's internal fold step of CoroutineContext.plus: adds an element to a context,
// dropping the element of the same key.
package app.coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class ContextCombiner implements Function2<CoroutineContext, CoroutineContext.Element, CoroutineContext> {
    public static final ContextCombiner instance = new ContextCombiner();

    @Override
    public CoroutineContext invoke(CoroutineContext acc, CoroutineContext.Element element) {
        return acc.minusKey(element.getKey()).plus(element);
    }
}
