/*
 * Runs the backup screen end to end: signing in through its dialogs, uploading the database into
 * the Drive folder, restoring it so the year grid reloads, and a restore with nothing stored. Each
 * test drives the screen by clicking buttons and confirming the newest dialog. Because upload and
 * restore finish asynchronously, each test then waits for a toast, a finishing activity or a new
 * grid adapter before checking results.
 */
package mx.braretra.marco.squareday

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import mx.braretra.marco.squareday.data.model.Pixel
import mx.braretra.marco.squareday.utils.FileUtils
import mx.braretra.marco.squareday.utils.PixelPositionUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class BackupActivityTest : DriveTestBase() {

    private fun BackupActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun BackupActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Backup (or restore) asks to sign in first; the account chooser answers with the account. */
    private fun BackupActivity.signInThrough(button: Int) {
        click(button)
        // The first dialog is the sign-in rationale, and confirming it leads to the account
        // chooser that answerSignIn replies to.
        pressLatest()
        answerSignIn(this)
    }

    @Test
    fun signInShowsTheAccountAndSignOutForgetsIt() {
        // The controller is kept so the same screen can be recreated in the middle of sign-in.
        val controller = Robolectric.buildActivity(BackupActivity::class.java).setup()
        // Restore before any sign-in shows the first restore rationale.
        controller.get().click(R.id.restoreButton)
        assertEquals(string(R.string.restore_dialog_rationale1), latestMessage())
        pressLatest()
        // The screen is recreated (say, turned) while the account chooser is open.
        val activity = controller.recreate().get()
        val signOut = activity.findViewById<View>(R.id.backup_sign_out)
        val none = string(R.string.google_account_none)
        // After recreation with no account yet, the label reads none and sign-out stays hidden.
        assertEquals(none, activity.text(R.id.backup_account))
        assertEquals(View.GONE, signOut.visibility)
        // A sign-in answered with no account ends in the error toast, and the account label is
        // unchanged.
        answerSignIn(activity, null)
        assertEquals(string(R.string.sign_in_error), ShadowToast.getTextOfLatestToast())
        assertEquals(none, activity.text(R.id.backup_account))

        // A successful sign-in from the backup button shows the account, reveals sign-out, toasts
        // the name and goes straight on to the confirmation, which states the database size with
        // no images.
        activity.signInThrough(R.id.backupButton)
        assertEquals("me@example.com", activity.text(R.id.backup_account))
        assertEquals(View.VISIBLE, signOut.visibility)
        assertEquals(string(R.string.sign_in_as, "me@example.com"), ShadowToast.getTextOfLatestToast())
        assertEquals(string(R.string.backup_confirmation_no_images_rationale,
            FileUtils.getFormattedFileSize(activity.getDatabasePath("pixels.db").length())), latestMessage())
        // The negative button declines the backup, so nothing is uploaded here.
        pressLatest(DialogInterface.BUTTON_NEGATIVE)

        // Sign-out also asks for confirmation, and afterwards no signed-in account remains.
        signOut.performClick()
        pressLatest()
        assertEquals(none, activity.text(R.id.backup_account))
        assertEquals(View.GONE, signOut.visibility)
        assertNull(GoogleSignIn.getLastSignedInAccount(activity))
    }

    @Test
    fun backupPutsTheDatabaseIntoTheDriveFolder() {
        // A saved note gives the database real content, and its file size is checked against the
        // upload.
        savePixel(pixel(1).apply { note = "first" })
        val dbFile = RuntimeEnvironment.getApplication().getDatabasePath("pixels.db")
        val size = FileUtils.getFormattedFileSize(dbFile.length())
        val activity = launch(BackupActivity::class.java)
        // With no backup yet, the label shows "never" and "-" for the size.
        assertEquals(string(R.string.backup_file_modified_size, string(R.string.backup_modified_never), "-"),
            activity.text(R.id.backup_last_backup))
        activity.signInThrough(R.id.backupButton)
        assertEquals(string(R.string.backup_confirmation_no_images_rationale, size), latestMessage())
        pressLatest()
        waitUntil { ShadowToast.getTextOfLatestToast() == string(R.string.backup_success) }
        // The folder holds exactly one file, named pixels.db and sized like the local database.
        val stored = driveFiles("'${driveFolder().id}' in parents").single()
        assertEquals("pixels.db", stored.name)
        assertEquals(dbFile.length(), stored.getSize())

        // The toast is cleared so the wait below needs a new success toast instead of the old one.
        ShadowToast.reset()
        // Already signed in, a second backup needs only the click and one confirmation.
        activity.click(R.id.backupButton)
        pressLatest()
        waitUntil { ShadowToast.getTextOfLatestToast() == string(R.string.backup_success) }
        // The folder still holds only the first file's id, so a repeated backup replaces the
        // stored file instead of adding one.
        assertEquals(listOf(stored.id), driveFiles("'${driveFolder().id}' in parents").map { it.id })
        val label = activity.text(R.id.backup_last_backup)
        val today = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(Calendar.getInstance().time)
        // The label carries today's date in this format and ends with the size in parentheses.
        assertTrue(label, label.contains(today) && label.endsWith("($size)"))
        // A freshly opened screen shows the same label, so the last-backup info outlives the
        // activity.
        assertEquals(label, launch(BackupActivity::class.java).text(R.id.backup_last_backup))

        // After breakDrive the backup ends in the error toast, and the last-backup label keeps its
        // earlier value.
        breakDrive()
        activity.click(R.id.backupButton)
        pressLatest()
        waitUntil { ShadowToast.getTextOfLatestToast() == string(R.string.backup_error) }
        assertEquals(label, activity.text(R.id.backup_last_backup))
    }

    @Test
    fun restoreReplacesTheDatabaseAndTheGridShowsIt() {
        // The grid screen is started first so it can receive the restore result later.
        val main = launch(MainActivity::class.java)
        savePixel(pixel(1).apply { note = "kept in Drive" })
        shadowOf(main).clickMenuItem(R.id.action_backup)
        // The request started from the menu is captured, and the backup screen is launched with it
        // so its result can be handed back to the grid.
        val request = shadowOf(main).nextStartedActivityForResult
        val activity = launch(BackupActivity::class.java, request.intent)
        activity.signInThrough(R.id.backupButton)
        pressLatest()
        waitUntil { ShadowToast.getTextOfLatestToast() == string(R.string.backup_success) }

        // The local note changes after the backup, so a working restore must bring back the stored
        // text.
        savePixel(pixel(1).apply { note = "changed later" })
        activity.click(R.id.restoreButton)
        pressLatest()
        // A restore finishes the screen with RESTORE_OK_CODE and the local database holds the
        // backed-up note again.
        waitUntil { activity.isFinishing }
        assertEquals(BackupActivity.RESTORE_OK_CODE, shadowOf(activity).resultCode)
        assertEquals("kept in Drive", pixel(1).note)

        val grid = main.findViewById<RecyclerView>(R.id.pixelsGrid)
        // The current adapter is remembered because loadYear installs a new one on reload.
        val shown = grid.adapter
        shadowOf(main).receiveResult(request.intent, BackupActivity.RESTORE_OK_CODE, null)
        // Day 1 is 1 January: row 0, column 0 + 1, so position 1 in either kind of year.
        val position = PixelPositionUtils.getAdapterPositionById(1, GregorianCalendar().isLeapYear(year))
        // Waits for the new adapter and for that cell to be bound before tapping it.
        waitUntil { grid.adapter !== shown && grid.findViewHolderForAdapterPosition(position) != null }
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        val opened = shadowOf(main).nextStartedActivityForResult.intent
        // The opened day's pixel carries the restored note, proving the grid reread the database.
        assertEquals("kept in Drive", opened.getParcelableExtra<Pixel>("pixel_extra")!!.note)
    }

    @Test
    fun restoreWithoutBackupSaysNotFound() {
        // After sign-in, restore shows the second rationale; with nothing in Drive it toasts not
        // found, stays open and leaves the local note as it was.
        savePixel(pixel(1).apply { note = "local" })
        val activity = launch(BackupActivity::class.java)
        activity.signInThrough(R.id.restoreButton)
        assertEquals(string(R.string.restore_dialog_rationale2), latestMessage())
        pressLatest()
        waitUntil { ShadowToast.getTextOfLatestToast() == string(R.string.restore_not_found_error) }
        assertFalse(activity.isFinishing)
        assertEquals("local", pixel(1).note)
    }
}
