/*
 * Activity that backs up the app's local database file to Google Drive and restores it from there,
 * signing in with Google when needed. onCreate reads the last signed-in account and builds the
 * sign-in client, plus a DriveBackupHelper when an account exists; backup and restore go through
 * that helper. Without an account, a dialog starts the sign-in activity and stores a success
 * callback and a failure callback. onActivityResult and handleSignInResult later call one of them;
 * on success the account and helper are set first, and the callback then opens the confirmation
 * dialog. Sign-out follows the same pattern with its own pair of callbacks.
 */
package mx.braretra.marco.squareday

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

import kotlinx.android.synthetic.main.activity_backup.*

import mx.braretra.marco.squareday.data.backup.DriveBackupHelper
import mx.braretra.marco.squareday.data.db.PixelsDbHelper
import mx.braretra.marco.squareday.utils.Constants
import mx.braretra.marco.squareday.utils.DriveUtils
import mx.braretra.marco.squareday.utils.FileUtils
import mx.braretra.marco.squareday.utils.PreferencesUtil

/**
 * Displays a backup button for users to backup their database into Google Drive
 */
class BackupActivity : AppCompatActivity() {

    /**
     * Assigned in initializeDrive during onCreate; requestSignIn and attemptSignOut both need it,
     * so neither may run before onCreate.
     */
    private lateinit var client: GoogleSignInClient
    /**
     * Null means no Google account is known; attemptBackup and attemptRestore branch on it,
     * handleSignInResult sets it, and signOut clears it.
     */
    private var account: GoogleSignInAccount? = null
    private lateinit var auth: FirebaseAuth

    /**
     * Set only alongside a non-null account. The backup and restore paths reach it through safe
     * calls, so no Drive request is made while it is null.
     */
    private var mDriveBackupHelper: DriveBackupHelper? = null
    /**
     * Both must be assigned before the sign-out task reports its result; the sign-out dialog
     * assigns them right after calling attemptSignOut.
     */
    private lateinit var successLogoutListener: () -> Unit
    private lateinit var failLogoutListener: () -> Unit
    // A screen recreated while the account chooser is open gets the result with these defaults.
    private var successLoginListener: (GoogleSignInAccount?) -> Unit = { signIn() }
    private var failLoginListener: () -> Unit = { Toast.makeText(this, R.string.sign_in_error, Toast.LENGTH_LONG).show() }

    companion object {
        const val REQUEST_CODE = 3
        private const val TAG = "BackupActivity"
        /**
         * Passed to setResult just before finishing after a successful restore, so the calling
         * screen can tell that the database was replaced.
         */
        const val RESTORE_OK_CODE = 4
    }

    /**
     * auth and account are read before initializeViews, because the views use account for the
     * shown email and the sign-out button's visibility.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup)

        auth = FirebaseAuth.getInstance()
        account = GoogleSignIn.getLastSignedInAccount(this)
        initializeDrive(account)
        initializeViews()
    }

    /**
     * Rebuilds the sign-in client every time; the Drive helper is created only for a non-null
     * account, so mDriveBackupHelper stays null when the user is signed out.
     */
    private fun initializeDrive(account: GoogleSignInAccount?) {
        /**
         * Build a [GoogleSignInClient].
         */
        client = DriveUtils.getClient(this)

        Log.i(TAG, "Signed in as ${account?.email}")
        if (account != null) {
            val googleDriveService = DriveUtils.getDriveService(this, account)
            mDriveBackupHelper = DriveBackupHelper.getInstance(googleDriveService)
        }
    }

    private fun initializeViews() {
        setSupportActionBar(findViewById(R.id.toolbar))
        val actionBar: ActionBar? = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setTitle(R.string.action_backup)

        // With no account, for example on first launch, the label shows the "none" string instead
        // of an email.
        val email = account?.email ?: this.getString(R.string.google_account_none)
        backup_account.text = email

        backupButton.setOnClickListener {
            attemptBackup()
        }

        // These stored values feed the "last backup" label; a negative time is shown as "never" by
        // getLastBackupDateTime.
        val lastModified = PreferencesUtil.getModifiedTime(this)
        val backupFileSize = PreferencesUtil.getBackupFileSize(this)
        backup_last_backup.text = getLastBackupDateTime(lastModified, backupFileSize)

        restoreButton.setOnClickListener {
            attemptRestore()
        }

        // Sign-out is offered only when an account exists; signIn and signOut toggle this same
        // view later.
        backup_sign_out.visibility = if (account == null) View.GONE else View.VISIBLE
        backup_sign_out.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.sign_out_title)
                .setMessage(R.string.sign_out_rationale)
                .setNegativeButton(R.string.button_cancel) { dialog, _ ->
                    dialog.dismiss()
                }.setPositiveButton(R.string.sign_out_positive_button) { dialog, _ ->
                    attemptSignOut()
                    // The listeners are assigned after attemptSignOut has started the task,
                    // relying on its callbacks running after this click handler returns. On
                    // success the dialog is closed and local sign-in state is cleared.
                    setOnSuccessLogoutListener {
                        dialog.dismiss()
                        signOut()
                    }
                    setOnFailLogoutListener {
                        dialog.dismiss()
                    }
                }.show()
        }
    }

    /**
     * Builds the "last backup" text from a millisecond timestamp and a byte count. For example,
     * lastModified = -1 gives the "never" string, while any value of zero or more is formatted as
     * a date. The Date handed to the formatter is an instant, so the text uses the formatter's
     * default zone and locale.
     */
    private fun getLastBackupDateTime(lastModified: Long, backupFileSize: Long): CharSequence {

        val gregorianCalendar = GregorianCalendar(TimeZone.getTimeZone("GMT"))
        gregorianCalendar.timeInMillis = lastModified
        val sdf = SimpleDateFormat("MMM dd, yyyy, h:mm a", Locale.getDefault())

        val dateTimeString = if (lastModified < 0) {
            this.getString(R.string.backup_modified_never)
        } else {
            sdf.format(gregorianCalendar.time)
        }
        // The size is formatted even when the time is "never", so the label always shows both
        // parts of the template.
        val size = FileUtils.getFormattedFileSize(backupFileSize)
        return this.getString(R.string.backup_file_modified_size, dateTimeString, size)
    }

    /**
     * Clears only this screen's state and views; it runs after the Google client has reported a
     * successful sign-out.
     */
    fun signOut() {
        account = null
        mDriveBackupHelper = null
        backup_sign_out.visibility = View.GONE
        backup_account.text = this.getString(R.string.google_account_none)
    }

    /**
     * Reads this.account, so callers must set the account before calling it, as handleSignInResult
     * does.
     */
    fun signIn() {
        backup_sign_out.visibility = View.VISIBLE

        val email = account?.email ?: this.getString(R.string.google_account_none)
        backup_account.text = email
    }

    /**
     * Starts the asynchronous sign-out and reports the outcome only through the stored logout
     * callbacks.
     */
    fun attemptSignOut() {
        client.signOut().addOnSuccessListener {
            Log.i(TAG, "Signed out")
            successLogoutListener.invoke()
        }
            .addOnFailureListener { exception ->
                Log.e(TAG, "Signed out failure", exception)
                failLogoutListener.invoke()
            }
    }

    /**
     * With an account the user goes straight to confirmation. Otherwise, accepting the dialog
     * starts sign-in, and the confirmation is shown from the success callback.
     */
    private fun attemptRestore() {
        if (account != null) {
            showRestoreConfirmationDialog()
        } else {
            AlertDialog.Builder(this)
                .setTitle(R.string.restore_dialog_title)
                .setMessage(R.string.restore_dialog_rationale1)
                .setNegativeButton(R.string.button_cancel) { dialog, _ ->
                    dialog.dismiss()
                }.setPositiveButton(R.string.restore_dialog_positive_button) { dialog, _ ->
                    requestSignIn()
                    dialog.dismiss()
                    // Assigning the callbacks after requestSignIn is fine, because the result
                    // arrives later through onActivityResult.
                    setOnSuccessLoginListener { account ->
                        signIn()
                        Toast.makeText(this, this.getString(R.string.sign_in_as, account?.email), Toast.LENGTH_LONG).show()
                        showRestoreConfirmationDialog()
                    }
                    setOnFailLoginListener {
                        Toast.makeText(this, R.string.sign_in_error, Toast.LENGTH_LONG).show()
                    }
                }.show()
        }
    }

    /**
     * Shows the progress spinner and warning, then asks the helper to restore into the database's
     * path. Both outcomes hide the spinner and warning again.
     */
    private fun restoreDbFile() {
        progress_circular.visibility = View.VISIBLE
        warning_backup_message.visibility = View.VISIBLE
        warning_backup_message.text = this.getString(R.string.restore_warning_message)
        val databasePath = getDatabasePath(PixelsDbHelper.DATABASE_NAME)
        val result: Task<File>? = mDriveBackupHelper?.restoreDbFile(databasePath)
        result?.addOnSuccessListener { restoredFile ->
                Log.i(TAG, "Data restored $restoredFile")
                progress_circular.visibility = View.GONE
                warning_backup_message.visibility = View.GONE
                // A successful task with a null file is treated as "no backup found": the screen
                // stays open and the result code is not set.
                if (restoredFile != null) {
                    Toast.makeText(this, R.string.restore_success, Toast.LENGTH_LONG).show()
                    // The screen finishes only after a real restore, so the caller gets
                    // RESTORE_OK_CODE only in that case.
                    setResult(RESTORE_OK_CODE)
                    finish()
                } else {
                    Toast.makeText(this, R.string.restore_not_found_error, Toast.LENGTH_LONG).show()
                }
            }
            ?.addOnFailureListener { exception ->
                val message = "Couldn't restore data."
                Log.e(TAG, message, exception)
                progress_circular.visibility = View.GONE
                warning_backup_message.visibility = View.GONE
                Toast.makeText(this, R.string.restore_error, Toast.LENGTH_LONG).show()
            }
    }

    /**
     * Same flow as attemptRestore, but it ends in the backup confirmation dialog.
     */
    private fun attemptBackup() {
        if (account != null) {
            showBackupConfirmationDialog()
        } else {
            AlertDialog.Builder(this)
                .setTitle(R.string.backup_dialog_title)
                .setMessage(R.string.backup_dialog_rationale)
                .setNegativeButton(R.string.button_cancel) { dialog, _ ->
                    dialog.dismiss()
                }.setPositiveButton(R.string.backup_dialog_positive_button) { dialog, _ ->
                    requestSignIn()
                    dialog.dismiss()
                    setOnSuccessLoginListener { account ->
                        signIn()
                        Toast.makeText(this, this.getString(R.string.sign_in_as, account?.email), Toast.LENGTH_LONG).show()
                        showBackupConfirmationDialog()
                    }
                    setOnFailLoginListener {
                        Toast.makeText(this, R.string.sign_in_error, Toast.LENGTH_LONG).show()
                    }
                }.show()
        }
    }

    fun showRestoreConfirmationDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.restore_dialog_title)
            .setMessage(R.string.restore_dialog_rationale2)
            .setNegativeButton(R.string.button_cancel) { dialog, _ ->
                dialog.dismiss()
            }.setPositiveButton(R.string.restore_dialog_positive_button) { dialog, _ ->
                dialog.dismiss()
                restoreDbFile()
            }.show()
    }

    /**
     * The size in the message is read when the dialog opens, and the same File object is then
     * handed to backupDbFile.
     */
    fun showBackupConfirmationDialog() {
        val databaseFile = getDatabasePath(PixelsDbHelper.DATABASE_NAME)
        val fileSizeFormatted = FileUtils.getFormattedFileSize(databaseFile.length())
        AlertDialog.Builder(this)
            .setTitle(R.string.backup_dialog_title)
            .setMessage(this.getString(R.string.backup_confirmation_no_images_rationale, fileSizeFormatted))
            .setNegativeButton(R.string.button_cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton(R.string.backup_dialog_positive_button) { dialog, _ ->
                dialog.dismiss()
                backupDbFile(databaseFile)
            }.show()
    }

    /**
     * On success it records the current time and the local file's length, measured after the
     * upload, in preferences, then refreshes the label with those same values.
     */
    private fun backupDbFile(databaseFile: File) {
        progress_circular.visibility = View.VISIBLE
        warning_backup_message.visibility = View.VISIBLE
        warning_backup_message.text = this.getString(R.string.backup_warning_message)
        val result = mDriveBackupHelper?.backupDbFile(databaseFile)
        result?.addOnSuccessListener { driveFile ->
                Log.i(TAG, "Data backed up. $driveFile")
                // This is the local database size, not a size reported by Drive; it is what the
                // label and preferences show.
                val totalBackupSize = databaseFile.length()
                val date = Calendar.getInstance().timeInMillis
                PreferencesUtil.setModifiedTime(this, date)
                PreferencesUtil.setBackupFileSize(this, totalBackupSize)
                backup_last_backup.text = getLastBackupDateTime(date, totalBackupSize)
                progress_circular.visibility = View.GONE
                warning_backup_message.visibility = View.GONE
                Toast.makeText(this, R.string.backup_success, Toast.LENGTH_LONG).show()
            }
            ?.addOnFailureListener { exception ->
                val message = "Couldn't backup data."
                Log.e(TAG, message, exception)
                progress_circular.visibility = View.GONE
                warning_backup_message.visibility = View.GONE
                Toast.makeText(this, R.string.backup_error, Toast.LENGTH_LONG).show()
            }
    }

    /**
     * Set a custom listener for success logout.
     */
    fun setOnSuccessLogoutListener(listener: () -> Unit) {
        this.successLogoutListener = listener
    }

    /**
     * Set a custom listener for logout failure.
     */
    fun setOnFailLogoutListener(listener: () -> Unit) {
        this.failLogoutListener = listener
    }

    /**
     * Replaces the default set in the field initialiser; the last value set before the sign-in
     * result arrives is the one that runs.
     */
    fun setOnSuccessLoginListener(listener: (GoogleSignInAccount?) -> Unit) {
        this.successLoginListener = listener
    }

    /**
     * Called both for a cancelled sign-in activity and for a failed account lookup in
     * handleSignInResult.
     */
    fun setOnFailLoginListener(listener: () -> Unit) {
        this.failLoginListener = listener
    }

    /**
     * Requests a sign-in.
     */
    fun requestSignIn() {
        Log.i(TAG, "Requesting sign-in")
        // onActivityResult recognises the result only by Constants.REQUEST_CODE_SIGN_IN, so both
        // must use the same code.
        startActivityForResult(client.signInIntent, Constants.REQUEST_CODE_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // REQUEST_CODE_SIGN_IN must match the one passed in requestSignIn; any other code falls
        // through to super.
        if (requestCode == Constants.REQUEST_CODE_SIGN_IN) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                handleSignInResult(data)
            } else {
                // A cancelled or empty result counts as a failed sign-in. Both dialogs here set
                // failLoginListener before requestSignIn; a recreated screen has the default.
                failLoginListener.invoke()
            }
        }
        // super is called for every request code, including the sign-in code handled above.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Handles the `result` of a completed sign-in request.
     */
    private fun handleSignInResult(result: Intent) {
        // Pulls the account out of the sign-in intent. On success, three steps start together:
        // Firebase sign-in, Drive helper setup and the success callback.
        GoogleSignIn.getSignedInAccountFromIntent(result)
            .addOnSuccessListener { googleAccount ->
                Log.i(TAG, "Signed in as " + googleAccount.email)

                // Firebase sign in with the account from the intent
                val authCredential = GoogleAuthProvider.getCredential(googleAccount.idToken, null)
                // The Firebase outcome is only logged. The Drive helper and account are set
                // whether or not this succeeds, and before it completes.
                auth.signInWithCredential(authCredential)
                    .addOnCompleteListener(this) { task ->
                        if (task.isSuccessful) {
                            Log.i(TAG, "signInWithCredential:success: " + auth.currentUser)
                        } else {
                            Log.w(TAG, "signInWithCredential:failure", task.exception)
                        }
                    }

                // Use the authenticated account to sign in to the Drive service.
                val googleDriveService = DriveUtils.getDriveService(this, googleAccount)
                mDriveBackupHelper = DriveBackupHelper.getInstance(googleDriveService)

                // Set before the callback, because the success callbacks call signIn, which reads
                // this.account for the email.
                this.account = googleAccount
                successLoginListener.invoke(account)
            }
            .addOnFailureListener { exception ->
                Log.e(TAG, "Unable to sign in.", exception)
                failLoginListener.invoke()
            }
    }

}
