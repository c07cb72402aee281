/*
 * Shows one day's pixel, loaded from the database by id for the displayed year, and lets the user
 * delete it, send it back for editing, replace or remove its photo, and back the photo up to Drive
 * or restore it. onCreate reads the passed pixel, prepares the Drive client, wires the buttons,
 * and fills the views once a coroutine has queried the database. Camera, gallery and sign-in
 * results come back through onActivityResult. Photo changes update mPixel's image fields, refresh
 * the preview and write the image info back, setting PIXEL_UPDATED_CODE as the result. Uploads and
 * downloads are queued as WorkManager jobs that get the pixel id and year, and without a signed-in
 * account the user is first offered a sign-in whose outcome goes to successLoginListener or
 * failLoginListener.
 */
package mx.braretra.marco.squareday

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest

import com.google.android.gms.ads.AdView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth

import java.io.File

import kotlinx.coroutines.launch

import mx.braretra.marco.squareday.data.backup.DownloadImageWorker
import mx.braretra.marco.squareday.data.backup.DriveBackupHelper
import mx.braretra.marco.squareday.data.backup.UploadImageWorker
import mx.braretra.marco.squareday.data.db.DatabaseManager
import mx.braretra.marco.squareday.data.model.Pixel
import mx.braretra.marco.squareday.dialog.ChooseSourceDialogFragment
import mx.braretra.marco.squareday.utils.Constants
import mx.braretra.marco.squareday.utils.DateUtils
import mx.braretra.marco.squareday.utils.DriveUtils
import mx.braretra.marco.squareday.utils.FileUtils
import mx.braretra.marco.squareday.utils.PixelScreensUtil
import mx.braretra.marco.squareday.utils.PreferencesUtil

/**
 * Acts as its own image-source listener: the chooser dialog calls back onCameraSelected,
 * onGallerySelected and onDismiss.
 */
class PixelDetailActivity : AppCompatActivity(), ChooseSourceDialogFragment.ClickListener {

    /**
     * Read from preferences in onCreate and passed with the pixel id to every database call and
     * work request; it is also part of the download work name.
     */
    internal var year = 0
    /**
     * Null until the query started in onCreate finishes, so handlers reach it through safe calls.
     */
    internal var mPixel: Pixel? = null
    internal var dbManager: DatabaseManager? = null
    /**
     * Assigned only when initializeDrive gets a non-null account.
     */
    internal var mDriveBackupHelper: DriveBackupHelper? = null
    /**
     * Path the preview and the expanded view display; before the camera opens it points at the
     * file the camera will write, so the capture result can read that file.
     */
    internal var mCurrentPhotoPath: String? = null
    private var mImageFile: File? = null
    private var mByteData: ByteArray? = null
    private lateinit var adView: AdView
    /**
     * Stops a second tap from opening another chooser; onDismiss clears it.
     */
    private var dialogShown = false
    private lateinit var client: GoogleSignInClient
    internal lateinit var auth: FirebaseAuth
    internal var account: GoogleSignInAccount? = null
    // A screen recreated while the account chooser is open gets the result with these defaults.
    internal var successLoginListener: (GoogleSignInAccount) -> Unit = {}
    /**
     * Default failure handler shows a toast; setOnFailLoginListener replaces it.
     */
    private var failLoginListener: () -> Unit = { Toast.makeText(this, R.string.sign_in_error, Toast.LENGTH_LONG).show() }

    private var workManager: WorkManager? = null
    /**
     * Keeps setupErrorViews, which can run after every preview, from adding more than one observer
     * to the same download work.
     */
    private var hasObserver = false
    /**
     * Set once a new photo's info is saved, and returned with the edit result so the caller knows
     * the image changed.
     */
    private var isImageChanged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pixel_detail)

        auth = FirebaseAuth.getInstance()
        account = GoogleSignIn.getLastSignedInAccount(this)

        workManager = WorkManager.getInstance(this)
        dbManager = DatabaseManager.getInstance(this)
        year = PreferencesUtil.getDisplayedYear(this)

        // Only the id of the passed pixel is used; the displayed copy is read fresh from the
        // database, and a missing extra queries id -1.
        val passedPixel = intent.getParcelableExtra<Pixel>(Constants.PIXEL_EXTRA)

        // Runs before any button can be tapped, because requestSignIn uses the lateinit client
        // assigned here.
        initializeDrive(account)
        initializeViews()

        // lifecycleScope runs this on the main thread, so the views are filled right after the
        // query returns.
        lifecycleScope.launch {
            mPixel = dbManager?.queryPixelById(passedPixel?.id ?: -1, year)
            setInfoToViews(mPixel)
        }

    }

    /**
     * The sign-in client is always built so sign-in can be requested later, while the Drive helper
     * is built only for a non-null account, so it stays null when no one is signed in.
     */
    internal fun initializeDrive(account: GoogleSignInAccount?) {
        client = DriveUtils.getClient(this)
        Log.i(TAG, "Signed in as " + account?.email)
        account ?: return
        val driveService = DriveUtils.getDriveService(this, account)
        mDriveBackupHelper = DriveBackupHelper.getInstance(driveService)
    }

    private fun initializeViews() {
        setSupportActionBar(findViewById(R.id.pixelDetailToolbar))
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // Set up Ad and dismiss buttons
        adView = PixelScreensUtil.setupAd(this, findViewById(R.id.ad_view_container))

        // Delete button onclick
        findViewById<TextView>(R.id.detailDeleteButton).setOnClickListener {
            attemptDelete()
        }

        // Edit button onclick
        findViewById<TextView>(R.id.detailEditButton).setOnClickListener {
            // Hands the current pixel and the image-changed flag back with PIXEL_EDIT_CODE as the
            // result code, then closes this screen.
            val intent = Intent()
            intent.putExtra(Constants.IMAGE_CHANGED_EXTRA, isImageChanged)
            intent.putExtra(Constants.PIXEL_EXTRA, mPixel)
            setResult(PIXEL_EDIT_CODE, intent)
            finish()
        }

        // Cancel button onclick
        findViewById<TextView>(R.id.detailCancelButton).setOnClickListener { finish() }

        // Image expand onclick listeners
        findViewById<ImageView>(R.id.pixelDetailPhoto).setOnClickListener {
            PixelScreensUtil.expandPicture(
                this, it, findViewById(R.id.detailExpandedPicture),
                findViewById(R.id.detailFullscreenExitButton), findViewById(R.id.pixelDetailParentView),
                mCurrentPhotoPath)
        }

        // Image FAB onclick listeners
        findViewById<FloatingActionButton>(R.id.detailChangePhotoButton).setOnClickListener {
            // The flag is set right after the chooser is requested and cleared again in onDismiss.
            if (!dialogShown) {
                PixelScreensUtil.chooseImageSource(this, this)
                dialogShown = true
            }
        }
        findViewById<FloatingActionButton>(R.id.detailDeletePhotoButton).setOnClickListener {
            discardImage()
        }

        findViewById<FloatingActionButton>(R.id.detailDownloadPhotoButton).setOnClickListener {
            attemptDownloadPicture()
        }

        findViewById<FloatingActionButton>(R.id.detailUploadPhotoButton).setOnClickListener {
            attemptUploadPicture()
        }

        findViewById<ImageView>(R.id.detailExpandedPicture).setOnClickListener {
            PixelScreensUtil.dismissExpandedPicture(
                findViewById(R.id.detailExpandedPicture), findViewById(R.id.detailFullscreenExitButton),
                findViewById(R.id.pixelDetailPhoto))
        }

        findViewById<ImageView>(R.id.detailFullscreenExitButton).setOnClickListener {
            PixelScreensUtil.dismissExpandedPicture(
                findViewById(R.id.detailExpandedPicture), findViewById(R.id.detailFullscreenExitButton),
                findViewById(R.id.pixelDetailPhoto))
        }
    }

    /**
     * A null pixel falls back to time 0 for both dates. Two or more moods make the card
     * transparent and paint the first two colors side by side; otherwise the card takes the first
     * mood's color. An empty or null note shows a gray placeholder.
     */
    private fun setInfoToViews(pixel: Pixel?) {
        Log.i(TAG, "Pixel: $pixel")
        // Set title
        val dateTitle = DateFormat.format(getString(R.string.display_date_2), pixel?.timeInMillis
            ?: 0L).toString()
        supportActionBar?.title = DateUtils.getDateCapitalized(dateTitle)
        // Set date
        val dateText = DateFormat.format(getString(R.string.display_date), pixel?.timeInMillis
            ?: 0L).toString()
        findViewById<TextView>(R.id.pixelDetailDate)?.text = DateUtils.getDateCapitalized(dateText)
        // If there's a photo, show it.
        pixel?.imagePath?.let {
            // Sets the path before the preview, which reads mCurrentPhotoPath rather than the
            // pixel.
            mCurrentPhotoPath = it
            showPicturePreview()
        }
        // Set color box
        val moods = pixel?.moods ?: emptyList()
        if (moods.size >= 2) {
            // If there are 2 moods, make transparent rectangle showing the colors side by side
            val transparentColor = ContextCompat.getColor(this, R.color.transparent)
            findViewById<CardView>(R.id.pixelDetailColorBox)?.setCardBackgroundColor(transparentColor)
            val color1 = Color.parseColor(moods[0].hexColor)
            findViewById<ImageView>(R.id.pixelView1)?.background = ColorDrawable(color1)
            val color2 = Color.parseColor(moods[1].hexColor)
            findViewById<ImageView>(R.id.pixelView2)?.background = ColorDrawable(color2)
        } else {
            // If not 2, then just use the first color
            val color = Color.parseColor(moods[0].hexColor)
            findViewById<CardView>(R.id.pixelDetailColorBox)?.setCardBackgroundColor(color)
        }
        // Set icon
        val iconName = pixel?.iconName
        if (iconName != null) {
            // getIdentifier returns 0 for an unknown drawable name, so takeIf turns that into null
            // and the default sentiment icon is used.
            val iconResId = resources?.getIdentifier(iconName, "drawable", BuildConfig.APPLICATION_ID)
                ?.takeIf { it != 0 } ?: R.drawable.icon_sentiment_satisfied
            findViewById<ImageView>(R.id.pixelDetailIcon)?.setImageDrawable(ContextCompat.
                getDrawable(this, iconResId))
        }
        // Set title
        if (moods.size >= 2) {
            findViewById<TextView>(R.id.pixelDetailTitle)?.text = getString(
                R.string.pixel_detail_title_2_moods, moods[0].name, moods[1].name)
        } else {
            findViewById<TextView>(R.id.pixelDetailTitle)?.text = moods[0].name
        }
        // Set note
        if (TextUtils.isEmpty(pixel?.note)) {
            findViewById<TextView>(R.id.pixelDetailNoteText)?.setText(R.string.no_description_provided)
            findViewById<TextView>(R.id.pixelDetailNoteText)?.setTextColor(
                ContextCompat.getColor(this, R.color.light_gray))
        }

        else findViewById<TextView>(R.id.pixelDetailNoteText)?.text = pixel?.note
    }

    public override fun onPause() {
        // The ad is paused before the activity pauses and resumed after it resumes, and destroyed
        // before the activity is.
        adView.pause()
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
        adView.resume()
    }

    public override fun onDestroy() {
        adView.destroy()
        super.onDestroy()
    }

    /**
     * Resets the buttons to their normal state first, then hands setupErrorViews to the helper as
     * the callback that switches to the error layout.
     */
    internal fun showPicturePreview() {
        resetViewsStatus()
        PixelScreensUtil.showPicturePreview(this, mCurrentPhotoPath,
            findViewById(R.id.pixelDetailPhoto), findViewById(R.id.pixelDetailError),
            ) { setupErrorViews() }
    }

    /**
     * The confirm button's listener receives this activity; cancel shares the upload dialog's
     * click listener.
     */
    private fun attemptDelete() {
        val alertDialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_confirmation_title))
            .setMessage(getString(R.string.delete_confirmation_message))
            .setPositiveButton(getString(R.string.button_delete),
                DeleteConfirmListener(this))
            .setNegativeButton(resources.getString(R.string.button_cancel),
                UploadConfirmationClickListener)
            .create()
        alertDialog.show()
    }

    private fun discardImage() {
        val alertDialog = AlertDialog.Builder(this)
            .setTitle(R.string.image_entry_delete_title)
            .setMessage(R.string.image_entry_delete_message)
            .setNegativeButton(R.string.button_cancel, UploadConfirmationClickListener)
            .setPositiveButton(R.string.button_delete, DiscardConfirmListener(this))
        alertDialog.show()
    }

    /**
     * A new local image clears the Drive file id and last-update time, so resetViewsStatus shows
     * the upload button again for it.
     */
    internal fun updateImageInfo(path: String?, size: Long) {
        mPixel?.imagePath = path
        mPixel?.imageDriveFileId = null
        mPixel?.imageLastUpdated = 0L
        mPixel?.imageSize = size
    }

    /**
     * The upload button shows only when imageDriveFileId is null; saveToDrive sets it to an empty
     * string, which keeps the button hidden from then on.
     */
    internal fun resetViewsStatus() {
        // Set initial state
        findViewById<CardView>(R.id.pixelDetailPhotoOutline)?.visibility = View.VISIBLE
        findViewById<ImageView>(R.id.pixelDetailPhoto).isClickable = true
        findViewById<TextView>(R.id.pixelDetailError)?.visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.detailChangePhotoButton)?.hide()
        findViewById<FloatingActionButton>(R.id.detailDeletePhotoButton)?.hide()
        findViewById<FloatingActionButton>(R.id.detailDownloadPhotoButton)?.hide()
        if (mPixel?.imageDriveFileId == null) findViewById<FloatingActionButton>(
            R.id.detailUploadPhotoButton)?.show()
        else findViewById<FloatingActionButton>(R.id.detailUploadPhotoButton)?.hide()
    }

    /**
     * Shows the error text and the change and delete buttons, and disables tapping the photo. When
     * the pixel has a Drive file id, a download is offered and the download work is observed so
     * the texts and buttons follow its state.
     */
    internal fun setupErrorViews() {
        findViewById<TextView>(R.id.pixelDetailError)?.visibility = View.VISIBLE
        findViewById<ImageView>(R.id.pixelDetailPhoto).isClickable = false
        findViewById<FloatingActionButton>(R.id.detailDeletePhotoButton)?.show()
        findViewById<FloatingActionButton>(R.id.detailChangePhotoButton)?.show()
        findViewById<FloatingActionButton>(R.id.detailUploadPhotoButton)?.hide()
        if (mPixel?.imageDriveFileId != null) {
            findViewById<FloatingActionButton>(R.id.detailDownloadPhotoButton)?.show()
            findViewById<TextView>(R.id.pixelDetailError)?.text = getString(
                R.string.error_image_not_found_2)

            // Create observer for download worker, see if download succeeded or not so error
            // texts and buttons show accordingly
            val pixelId = mPixel?.id ?: -1
            // Must match the name built in downloadFromDrive so the observer watches that same
            // work; with a year value of 7 and pixel id 45 it gives "7045".
            val workName = ""+(year * 1000 + pixelId)

            if (!hasObserver) {
                hasObserver = true
                val liveData = workManager?.getWorkInfosForUniqueWorkLiveData(workName)
                liveData?.observe(this, SetupErrorViewsObserver(this))
            }
        } else findViewById<FloatingActionButton>(R.id.detailDownloadPhotoButton)?.hide()
    }

    /**
     * Success goes to SignInSuccessListener with this activity; failure is logged and passed to
     * failLoginListener.
     */
    private fun handleSignInResult(result: Intent) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
            .addOnSuccessListener(SignInSuccessListener(this))
            .addOnFailureListener { exception ->
                Log.e(TAG, "Unable to sign in.", exception)
                failLoginListener.invoke()
            }
    }

    /**
     * With a known account the confirmation opens directly; otherwise the positive button hands
     * this activity to UploadSignInListener.
     */
    private fun attemptUploadPicture() {
        if (account != null) {
            showUploadConfirmationDialog()
        } else {
            val alertDialog = AlertDialog.Builder(this)
                .setTitle(R.string.common_signin_button_text_long)
                .setMessage(R.string.signin_dialog_rationale)
                .setNegativeButton(R.string.button_cancel, UploadConfirmationClickListener)
                .setPositiveButton(R.string.signin_dialog_positive_button, UploadSignInListener(this))
            alertDialog.show()
        }
    }

    internal fun showUploadConfirmationDialog() {
        // The size is read from the local file, and a null path becomes File("") whose length is
        // 0, shown as a zero size.
        val fileSize = File(mPixel?.imagePath ?: "").length()
        val fileSizeString = FileUtils.getFormattedFileSize(fileSize)

        val alert = androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.upload_dialog_title)
            .setMessage(getString(R.string.upload_image_confirmation_rationale, fileSizeString))
            .setNegativeButton(R.string.button_cancel, UploadConfirmationClickListener)
            .setPositiveButton(R.string.upload_image_positive_button) { dialog, _ ->
                dialog.dismiss()
                // Uses mPixel as it is when the button is tapped, not when the dialog was built.
                saveToDrive(mPixel)
            }
        alert.show()
    }


    /**
     * Does nothing for a null pixel. The worker gets only the id and year, so the pixel row is
     * written with imageDriveFileId set to an empty string before the upload is queued.
     */
    private fun saveToDrive(pixel: Pixel?) {
        if (pixel != null) {

            val inputData = Data.Builder()
                .putInt(UploadImageWorker.PIXEL_ID, pixel.id)
                .putInt(UploadImageWorker.SELECTED_YEAR, year)
                .build()
            val uploadRequest = OneTimeWorkRequest.Builder(UploadImageWorker::class.java)
                .setInputData(inputData)
                .build()
            findViewById<FloatingActionButton>(R.id.detailUploadPhotoButton).hide()
            // A non-null empty id keeps resetViewsStatus from showing the upload button again
            // while the upload is pending.
            pixel.imageDriveFileId = ""

            lifecycleScope.launch {
                 dbManager?.updatePixel(pixel, year)
                 // The caller is told the pixel changed because the row was just rewritten.
                 setResult(Constants.PIXEL_UPDATED_CODE)
                 workManager?.enqueue(uploadRequest)
            }

        }
    }

    /**
     * Same flow as the upload, but through the download listeners.
     */
    private fun attemptDownloadPicture() {
        if (account != null) {
            showDownloadConfirmationDialog()
        } else {
            val alertDialog = AlertDialog.Builder(this)
                .setTitle(R.string.common_signin_button_text_long)
                .setMessage(R.string.signin_dialog_rationale)
                .setNegativeButton(R.string.button_cancel, DownloadConfirmationClickListener)
                .setPositiveButton(R.string.signin_dialog_positive_button, DownloadSignInListener(this))
            alertDialog.show()
        }
    }

    /**
     * Lets another caller choose what happens after a sign-in succeeds; only the last listener set
     * is kept.
     */
    internal fun setOnSuccessLoginListener(listener: (GoogleSignInAccount) -> Unit) {
        successLoginListener = listener
    }

    internal fun setOnFailLoginListener(listener: () -> Unit) {
        failLoginListener = listener
    }


    internal fun showDownloadConfirmationDialog() {
        // Uses the stored imageSize because the file is not on the device; a null pixel gives 0.
        val fileSize = mPixel?.imageSize ?: 0L
        val fileSizeString = FileUtils.getFormattedFileSize(fileSize)
        val alert = AlertDialog.Builder(this)
            .setTitle(R.string.download_dialog_title)
            .setMessage(getString(R.string.download_image_confirmation_rationale,
                fileSizeString))
            .setNegativeButton(R.string.button_cancel, DownloadConfirmationClickListener)
            .setPositiveButton(R.string.download_image_positive_button) { dialog, _ ->
                dialog.dismiss()
                downloadFromDrive(mPixel)
            }
        alert.show()
    }

    /**
     * With a null pixel the id is -1, the same fallback setupErrorViews uses when building the
     * name.
     */
    private fun downloadFromDrive(pixel: Pixel?) {
        // Enqueue unique work, to download the image from drive
        val pixelId = pixel?.id ?: -1
        val workName = ""+(year * 1000 + pixelId)
        val downloadRequest = OneTimeWorkRequest.Builder(DownloadImageWorker::class.java)
            .setInputData(Data.Builder()
                .putInt(DownloadImageWorker.PIXEL_ID, pixelId)
                .putInt(DownloadImageWorker.SELECTED_YEAR, year)
                .build()
            )
            .build()
        // KEEP leaves an unfinished job with the same name in place, so repeated taps do not queue
        // duplicate downloads.
        workManager?.enqueueUniqueWork(workName,
            ExistingWorkPolicy.KEEP, downloadRequest)
    }

    /**
     * Needs client from initializeDrive.
     */
    internal fun requestSignIn() {
        Log.i(TAG, "Requesting sign-in")

        // Start the sign in flow, the result is handled in onActivityResult
        startActivityForResult(client.signInIntent, Constants.REQUEST_CODE_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.REQUEST_IMAGE_CAPTURE) {
            if (resultCode == RESULT_OK) {
                // REQUEST_IMAGE_CAPTURE is the code passed to dispatchTakePictureIntent.
                // mCurrentPhotoPath was set before the camera opened, and its size is read only
                // now that the file is written.
                updateImageInfo(mCurrentPhotoPath, File(mCurrentPhotoPath ?: "").length())
                showPicturePreview()
                lifecycleScope.launch {
                    mPixel?.let {
                        dbManager?.updateImageInfo(it, year)
                        // PIXEL_UPDATED_CODE is set only after the image info has been written to
                        // the database.
                        setResult(Constants.PIXEL_UPDATED_CODE)
                        isImageChanged = true
                    }
                }
            } else {
                // A cancelled capture keeps the old photo, not the new empty file.
                mCurrentPhotoPath = mPixel?.imagePath
            }
        }
        if (requestCode == Constants.REQUEST_PICK_IMAGE) {
            if (resultCode == RESULT_OK) {
                // Copy the picked image into the app, then use that for preview
                val resultData = FileUtils.createImageFile(this, data)
                mByteData = resultData.first
                mImageFile = resultData.second
                PixelScreensUtil.copyFromGalleryToApp(this, mByteData, mImageFile)
                mCurrentPhotoPath = mImageFile?.absolutePath
                // The size comes from the copied file, so the copy has to finish before this line.
                updateImageInfo(mCurrentPhotoPath,
                    File(mCurrentPhotoPath ?: "").length())
                showPicturePreview()
                lifecycleScope.launch {
                    mPixel?.let {
                        dbManager?.updateImageInfo(it, year)
                        setResult(Constants.PIXEL_UPDATED_CODE)
                        isImageChanged = true
                    }
                }
            }
        }
        // REQUEST_CODE_SIGN_IN comes from requestSignIn. A cancelled flow or missing data calls the
        // fail listener.
        if (requestCode == Constants.REQUEST_CODE_SIGN_IN) {
            if (resultCode == RESULT_OK && data != null) {
                handleSignInResult(data)
            } else {
                failLoginListener.invoke()
            }
        }
    }

    override fun onBackPressed() {
        // While the expanded picture is showing, Back only closes it; otherwise the activity
        // handles Back normally.
        if (findViewById<ImageView>(R.id.detailExpandedPicture).visibility == View.VISIBLE) {
            PixelScreensUtil.dismissExpandedPicture(
                findViewById(R.id.detailExpandedPicture), findViewById(R.id.detailFullscreenExitButton),
                findViewById(R.id.pixelDetailPhoto))
        } else super.onBackPressed()
    }

    override fun onCameraSelected(dialog: DialogFragment?) {
        dialog?.dismiss()
        // Without any camera the user gets a toast explaining why nothing opened.
        if (packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) == true) {
            // The helper returns the new photo's path or null; the current path changes only when
            // it is non-null.
            PixelScreensUtil.dispatchTakePictureIntent(this, mPixel, Constants.REQUEST_IMAGE_CAPTURE)?.let {
                mCurrentPhotoPath = it
            }
        } else {
            Toast.makeText(this, R.string.camera_feat_explanation, Toast.LENGTH_LONG).show()
        }
    }

    override fun onGallerySelected(dialog: DialogFragment?) {
        dialog?.dismiss()
        val pickImageIntent = Intent()
        pickImageIntent.type = "image/*"
        // ACTION_OPEN_DOCUMENT exists from KitKat on; older releases use ACTION_GET_CONTENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            pickImageIntent.action = Intent.ACTION_OPEN_DOCUMENT
        } else {
            pickImageIntent.action = Intent.ACTION_GET_CONTENT
        }
        startActivityForResult(Intent.createChooser(pickImageIntent,
            getString(R.string.select_picture_title)), Constants.REQUEST_PICK_IMAGE)
    }

    override fun onDismiss(dialog: DialogFragment?) {
        // Lets the change-photo button open the chooser again.
        dialogShown = false
    }

    companion object {

        private const val TAG = "PixelDetailActivity"
        /**
         * Result code sent with the edit request, used in place of RESULT_OK.
         */
        const val PIXEL_EDIT_CODE = 12
    }
}
