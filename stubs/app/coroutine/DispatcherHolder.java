// Stand-in for the value kotlinx resumes a newly started coroutine with (Result.success(Unit) in
// startCoroutineCancellable), which R8 left in a static field.
package app.coroutine;

import kotlin.Unit;

public final class DispatcherHolder {
    public static final Object dispatcher = Unit.INSTANCE;
}
