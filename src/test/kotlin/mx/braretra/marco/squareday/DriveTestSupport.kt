/*
 * Gives the Drive tests a shared setup: each test starts the host and names its own temporary
 * folder through the drive.stub.dir system property, then reads Drive back through a client built
 * on demand. The helpers list files by query, find the single backup folder, and download a file's
 * text. Others answer the Google sign-in result, press dialog buttons, and read dialog messages.
 * The rest read or write a day of the displayed year through DatabaseManager. The property is
 * cleared after each test, and breakDrive points it at a plain file instead.
 */
package mx.braretra.marco.squareday

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import kotlinx.coroutines.runBlocking
import mx.braretra.marco.squareday.data.db.DatabaseManager
import mx.braretra.marco.squareday.data.model.Pixel
import mx.braretra.marco.squareday.utils.PreferencesUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream

/** Host and a fresh Drive stand-in folder per test; the sign-in answered as the account chooser does. */
abstract class DriveTestBase {
    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun startDrive() {
        startHost()
        // Runs after startHost, and the folder comes from tmp, so it is deleted with the rest of
        // the test's files.
        System.setProperty("drive.stub.dir", tmp.newFolder("drive").path)
    }

    @After
    fun stopDrive() {
        System.clearProperty("drive.stub.dir")
    }

    /** Makes every Drive call fail, as an unreachable Drive would. */
    fun breakDrive() {
        // newFile gives a regular file, not a folder, in the property's place.
        System.setProperty("drive.stub.dir", tmp.newFile().path)
    }

    /**
     * Each read builds a new client with no request initializer.
     */
    val drive: Drive get() = Drive.Builder(AndroidHttp.newCompatibleTransport(), GsonFactory(), null).build()

    fun driveFiles(q: String) = drive.files().list().setQ(q).setFields("files(id, name, size)").execute().files

    /**
     * single() fails the test unless exactly one folder with the backup name exists.
     */
    fun driveFolder() = driveFiles("mimeType='application/vnd.google-apps.folder' and name = 'PixelYearBackup'").single()

    /**
     * executeMediaAndDownloadTo streams the file's content into the buffer, which toString()
     * decodes with the platform charset.
     */
    fun driveText(id: String) = ByteArrayOutputStream().also { drive.files().get(id).executeMediaAndDownloadTo(it) }.toString()

    /** Answers the sign-in the activity started: with the account, or cancelled when [email] is null. */
    fun answerSignIn(activity: Activity, email: String? = "me@example.com") {
        // Takes the latest started-for-result activity and checks that it is the sign-in request
        // before answering it.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, request.intent.action)
        // A null email answers RESULT_CANCELED with no data; any other value answers RESULT_OK
        // with the account email as an extra.
        shadowOf(activity).receiveResult(request.intent,
            if (email == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            email?.let { Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_EMAIL, it) })
        // Idling the main looper runs the result callbacks before the caller checks what followed.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Clicks a button of the latest dialog, platform or appcompat. */
    fun pressLatest(which: Int = DialogInterface.BUTTON_POSITIVE) {
        // The two dialog classes share no getButton type, so each is matched separately; any other
        // dialog is left untouched.
        when (val d = ShadowDialog.getLatestDialog()) {
            is android.app.AlertDialog -> d.getButton(which).performClick()
            is androidx.appcompat.app.AlertDialog -> d.getButton(which).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the standard message view, so this works for dialogs that set their text with
     * setMessage.
     */
    fun latestMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    fun string(id: Int, vararg args: Any): String = RuntimeEnvironment.getApplication().getString(id, *args)

    val db: DatabaseManager get() = DatabaseManager.getInstance(RuntimeEnvironment.getApplication())

    val year: Int get() = PreferencesUtil.getDisplayedYear(RuntimeEnvironment.getApplication())

    /**
     * The !! fails the test if the day has no row in the displayed year.
     */
    fun pixel(id: Int): Pixel = runBlocking { db.queryPixelById(id, year)!! }

    fun savePixel(p: Pixel) {
        runBlocking { db.updatePixel(p, year) }
    }
}
