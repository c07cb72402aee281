package mx.braretra.marco.squareday

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import org.robolectric.RuntimeEnvironment
import mx.braretra.marco.squareday.data.db.DatabaseManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Does the host's part for a test: creates the manifest's startup provider (WorkManager) and
 * drops the database singleton a former test's application left behind.
 */
fun startHost() {
    DatabaseManager::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    Robolectric.setupContentProvider(InitializationProvider::class.java, "mx.braretra.marco.squareday.androidx-startup")
}

fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
    val controller = if (intent == null) Robolectric.buildActivity(type)
    else Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type))
    return controller.setup().get()
}

/** Runs the main looper until [done] holds, while coroutines on Dispatchers.IO finish. */
fun waitUntil(done: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not reached")
}

/** Like waitUntil, but lets the main looper's clock run too (delayed work, delay(), Glide). */
fun waitRunning(done: () -> Boolean) {
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not reached")
}
