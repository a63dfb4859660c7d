/*
 * Builds Handlers that post asynchronous messages, which are not held back by sync barriers. It
 * uses the public createAsync factory on Android P and later, a hidden constructor before that,
 * and a plain Handler when that constructor is missing. The object's initializer runs this on the
 * main looper and wraps the result as a coroutine dispatcher.
 */
package app.threading

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import app.util.AdUtil
import java.lang.reflect.Constructor
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

object MainHandlers {

    @Volatile
    private var choreographer: Choreographer? = null

    init {
        val result: Any? = try {
            createHandler(Looper.getMainLooper()).asCoroutineDispatcher()
        } catch (t: Throwable) {
            // Any Throwable is turned into a failure value instead of escaping object
            // initialization.
            AdUtil.createFailure(t)
        }
        // A failure arrives as a Result, so it becomes null here rather than being cast.
        val dispatcher = (if (result is Result<*>) null else result) as HandlerDispatcher?
    }

    fun createHandler(looper: Looper): Handler {
        val factory: Constructor<*>?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            factory = null
        } else {
            try {
                // The hidden constructor takes (looper, callback, async). If it is absent, a
                // normal synchronous Handler is returned instead.
                factory = Handler::class.java.getDeclaredConstructor(
                    /* parameterTypes = */ Looper::class.java,
                    /* parameterTypes = */ Handler.Callback::class.java,
                    /* parameterTypes = */ Boolean::class.javaPrimitiveType
                )
            } catch (e: NoSuchMethodException) {
                return Handler(
                    /* looper = */ looper
                )
            }
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
        } else {
            // Hidden constructor creating an asynchronous handler.
            factory!!.newInstance(looper, null, true) as Handler
        }
    }
}
