/*
 * Covers sharing a year image. MainActivity's share action saves the year grid as a JPEG and
 * starts ShareImageActivity. That screen shows the year title and mood legend, writes the capture
 * again, and sends it through a chooser before finishing. Without a saved image, the share screen
 * shows an error toast and closes. setUp fixes the displayed year at 2024 so the titles and tables
 * are predictable.
 */
package mx.braretra.marco.squareday

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import mx.braretra.marco.squareday.data.db.DatabaseManager
import mx.braretra.marco.squareday.utils.PreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareYearTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val image get() = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "PixelYear/screenshot.jpeg")

    @Before
    fun setUp() {
        startHost()
        PreferencesUtil.setDisplayedYear(app, 2024)
    }

    @Test
    fun shareSavesTheGridThenShowsItWithTheLegendAndSendsTheCapture() {
        val main = launch(MainActivity::class.java)
        // The grid's adapter arrives asynchronously, so sharing waits until it is set.
        waitUntil { main.findViewById<RecyclerView>(R.id.pixelsGrid).adapter != null }
        shadowOf(main).clickMenuItem(R.id.action_share)
        assertTrue(image.length() > 0)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ShareImageActivity::class.java.name, started.component?.className)
        // Zeroing the timestamp lets a later check prove that the share screen wrote the file
        // again.
        image.setLastModified(0)

        val share = launch(ShareImageActivity::class.java, started)
        assertEquals("My year 2024", share.supportActionBar?.title)
        val legend = share.findViewById<RecyclerView>(R.id.colorsDescription)
        // The share screen starts the chooser after delayed work, so the looper clock has to run.
        waitRunning { shadowOf(share).peekNextStartedActivity() != null }
        assertEquals(listOf("Very good", "Good", "Regular", "Bad", "Very bad"), (0 until legend.childCount)
                .map { legend.getChildAt(it).findViewById<TextView>(R.id.colorDescriptionLabel).text.toString() })
        assertEquals(5, runBlocking { DatabaseManager.getInstance(app).queryAllMoods(2024) }.size)
        assertTrue(image.lastModified() > 0)
        val chooser = shadowOf(share).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", send.type)
        // The stream URI maps the Pictures directory to "pictures" under the provider.
        assertEquals("/pictures/PixelYear/screenshot.jpeg", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path)
        waitRunning { share.isFinishing }
    }

    @Test
    fun withoutTheImageTheErrorShowsAndTheScreenCloses() {
        runBlocking { DatabaseManager.getInstance(app).createTables(2024) }
        // Only the tables exist, and the image file is removed before launch.
        image.delete()
        val share = launch(ShareImageActivity::class.java)
        waitUntil { share.isFinishing }
        assertEquals("Could not share the image", ShadowToast.getTextOfLatestToast())
    }
}
