/*
 * Edits one day's pixel for the displayed year: it loads the pixel by id from the database, shows
 * its date, note, icon, picture and moods, and writes the edits back on save. Camera and gallery
 * picks come back through onActivityResult, which updates the pixel's image fields through
 * updateImageInfo and redraws the preview. Drive uploads and downloads run as WorkManager jobs
 * that get only the pixel id and year; when no account is present, sign-in is requested first and
 * a stored listener resumes the pending step. The dialogShown flag lets only one chooser dialog
 * open until onDismiss clears it. save updates the database, enqueues any pending upload, returns
 * RESULT_CREATED and finishes.
 */
package mx.braretra.marco.squareday

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.android.gms.ads.AdView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_new_pixel.*
import kotlinx.coroutines.launch
import mx.braretra.marco.squareday.data.adapter.MoodAdapter
import mx.braretra.marco.squareday.data.backup.DownloadImageWorker
import mx.braretra.marco.squareday.data.backup.DriveBackupHelper
import mx.braretra.marco.squareday.data.backup.UploadImageWorker
import mx.braretra.marco.squareday.data.db.DatabaseManager
import mx.braretra.marco.squareday.data.model.Icon
import mx.braretra.marco.squareday.data.model.Pixel
import mx.braretra.marco.squareday.dialog.AddIconDialogFragment
import mx.braretra.marco.squareday.dialog.ChooseSourceDialogFragment
import mx.braretra.marco.squareday.utils.DateUtils
import mx.braretra.marco.squareday.utils.DriveUtils
import mx.braretra.marco.squareday.utils.FileUtils
import mx.braretra.marco.squareday.utils.PixelScreensUtil
import mx.braretra.marco.squareday.utils.PreferencesUtil

/**
 * Mood clicks hide the missing-mood error, the source dialog starts the camera or gallery, and the
 * icon dialog sets the chosen icon; both dialogs report dismissal through onDismiss.
 */
class NewPixelActivity : AppCompatActivity(),
        MoodAdapter.MoodOnClickHandler,
        ChooseSourceDialogFragment.ClickListener,
        AddIconDialogFragment.IconClickListener {

    /**
     * Path written into the pixel on save: the capture file for camera pictures, or the app-side
     * destination file for gallery pictures.
     */
    private var mCurrentPhotoPath: String? = null
    /**
     * Capture path from dispatchTakePictureIntent; it becomes mCurrentPhotoPath only when the
     * camera returns RESULT_OK.
     */
    private var mTempPhotoPath: String? = null
    /**
     * What the preview and expanded view display; for gallery picks it holds the returned data
     * string, not the app file path.
     */
    private var mTempPicturePath: String? = null
    /**
     * Filled by the coroutine in onCreate, so it stays null until the database query returns;
     * every use goes through safe calls.
     */
    private var mPixel: Pixel? = null
    private lateinit var client: GoogleSignInClient
    private lateinit var auth: FirebaseAuth
    private var account: GoogleSignInAccount? = null
    /**
     * Set from the intent extra or by a finished download; when true, cancel and back report
     * RESULT_CREATED.
     */
    private var isImageChanged = false

    /**
     * Assigned at the start of attemptUploadPicture, before any dialog, and invoked by
     * saveToDrive.
     */
    private lateinit var uploadStartedListener: () -> Unit
    /**
     * Built by saveToDrive but enqueued only in save, after the database update.
     */
    private var uploadRequest: OneTimeWorkRequest? = null
    private var workManager: WorkManager? = null
    /**
     * Keeps setupErrorViews, which runs on every failed preview, from adding a second observer to
     * the same download work.
     */
    private var hasObserver = false
    private var dbManager: DatabaseManager? = null
    /**
     * Shared guard for the image-source and icon dialogs; cleared in onDismiss.
     */
    private var dialogShown = false
    /**
     * Default failure action is a toast; setOnFailLoginListener can replace it.
     */
    private var failLoginListener: () -> Unit = { Toast.makeText(this, R.string.sign_in_error, Toast.LENGTH_LONG).show() }
    /**
     * Copied into the pixel only on save, and only when non-null, so a null value keeps the
     * pixel's current icon.
     */
    private var mSelectedIconName: String? = null
    private lateinit var adView: AdView
    /**
     * Displayed year from preferences; it scopes every database query and every work name and
     * input.
     */
    private var year: Int = 0

    private var mDriveBackupHelper: DriveBackupHelper? = null
    /**
     * True after a gallery pick; save then copies mByteData into mImageFile before storing the
     * path.
     */
    private var isImageFromGallery = false
    private var mImageFile: File? = null
    private var mByteData: ByteArray? = null
    private var mMoodAdapter: MoodAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_pixel)

        auth = FirebaseAuth.getInstance()
        // May be null when nobody has signed in; initializeDrive handles both cases.
        account = GoogleSignIn.getLastSignedInAccount(this)
        workManager = WorkManager.getInstance(this)
        dbManager = DatabaseManager.getInstance(this)
        year = PreferencesUtil.getDisplayedYear(this)
        // Must run after setContentView, because it writes the upload checkbox label.
        initializeDrive(account)

        initializeViews()

        // Only the extra's id is used; the full pixel is read again from the database, and a
        // missing extra queries id -1.
        val pixelExtra = intent.getParcelableExtra<Pixel>(EXTRA_PIXEL)

        lifecycleScope.launch {
            // A pixel that is not found leaves mPixel null, and setInfoToViews then formats time 0
            // for both dates.
            mPixel = dbManager?.queryPixelById(pixelExtra?.id ?: -1, year)
            setInfoToViews(mPixel)
        }

        // Comes from the notification to show the new pixel screen
        val fromNotification = intent?.getBooleanExtra(EXTRA_NOTIFICATION_CHECK, false) ?: false
        // Opening from the reminder notification removes that notification by its fixed id.
        if (fromNotification) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager
            notificationManager.cancel(NOTIFICATION_ID)
        }
    }

    /**
     * Fills the screen from the loaded pixel; the picture preview shows only when an image path
     * exists, and the mood list loads in its own coroutine.
     */
    private fun setInfoToViews(pixel: Pixel?) {
        Log.i(TAG, "Pixel: $pixel")
        val dateTitle = DateFormat.format(
                getString(R.string.display_date_2),
                pixel?.timeInMillis ?: 0L)
        supportActionBar?.title = DateUtils.getDateCapitalized(dateTitle)
        // The note field is set only for a non-empty note, so an empty one leaves the field
        // untouched.
        if (!pixel?.note.isNullOrEmpty()) {
            newPixelAddDescription?.setText(pixel?.note)
        }
        val date = DateFormat.format(getString(R.string.display_date), pixel?.timeInMillis ?: 0L)
        newPixelDate?.text = DateUtils.getDateCapitalized(date)

        if (pixel?.iconName != null) {
            newPixelAddIcon?.setText(R.string.change_icon_button)
            // getIdentifier returns 0 for an unknown name, which sets no drawable.
            val resId = resources.getIdentifier(pixel.iconName, "drawable", BuildConfig.APPLICATION_ID)
            newPixelAddIcon?.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0)
            mSelectedIconName = pixel.iconName
            newPixelDeleteIcon?.visibility = View.VISIBLE
        }
        mCurrentPhotoPath = pixel?.imagePath
        // Both paths start at the stored image, so saving without a new picture keeps the old one.
        mTempPicturePath = pixel?.imagePath
        if (mCurrentPhotoPath != null) {
            showPicturePreview(mCurrentPhotoPath)
        }

        lifecycleScope.launch {
            var moods = dbManager?.queryAllMoods(year) ?: listOf()
            // The first time a year has no moods, the predefined set is inserted and queried again
            // before the list is built.
            if (moods.isEmpty()) {
                Log.i(TAG, "No colors data, inserting for the first time")
                dbManager?.insertPredefinedMoods(year)
                moods = dbManager?.queryAllMoods(year) ?: listOf()
            }
            mMoodAdapter =
                    MoodAdapter(
                            this@NewPixelActivity,
                            moods,
                            this@NewPixelActivity)
            newPixelColorList?.adapter = mMoodAdapter

            val selected = pixel?.moods ?: listOf()
            if (selected.isNotEmpty()) {
                // Multiple choice is enabled only when the pixel already has two or more moods; a
                // pixel with one mood opens in single choice.
                mMoodAdapter?.setMultipleChoice(selected.size >= 2)
                // Selection uses the index in the freshly queried list of each mood that the
                // pixel's list contains, by equality.
                for ((index, mood) in moods.withIndex()) {
                    if (selected.contains(mood)) {
                        mMoodAdapter?.setSelected(index)
                    }
                }
            }
        }
    }

    /**
     * Called from onCreate and again after a successful sign-in; it rebuilds the sign-in client,
     * relabels the upload checkbox with the email, and creates the Drive helper only when an
     * account exists.
     */
    private fun initializeDrive(account: GoogleSignInAccount?) {
        client = DriveUtils.getClient(this)
        Log.i(TAG, "Signed in as ${account?.email}")

        newPixelUploadPicture.text = if (account != null) {
            getString(R.string.new_pixel_upload_picture_email, account.email)
        } else {
            getString(R.string.new_pixel_upload_picture)
        }

        if (account != null) {
            val driveService = DriveUtils.getDriveService(this, account)
            mDriveBackupHelper = DriveBackupHelper.getInstance(driveService)
        }
    }

    override fun onPause() {
        // adView is assigned in initializeViews during onCreate, so it is set before any lifecycle
        // callback reaches it.
        adView.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adView.resume()
    }

    override fun onDestroy() {
        adView.destroy()
        super.onDestroy()
    }

    private fun initializeViews() {
        setSupportActionBar(newPixelToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // An image changed before this screen opened still makes cancel and back report
        // RESULT_CREATED.
        isImageChanged = intent.getBooleanExtra(EXTRA_PIXEL_IMAGE_CHANGED, false)

        newPixelColorList.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@NewPixelActivity)
            addItemDecoration(DividerItemDecoration(this@NewPixelActivity, DividerItemDecoration.VERTICAL))
        }

        adView = PixelScreensUtil.setupAd(this, ad_view_container)

        newPixelAddIcon.setOnClickListener { chooseIcon() }
        newPixelDeleteIcon.setOnClickListener { discardIcon() }
        // The flag blocks repeat taps from stacking source dialogs; it is reset only when the
        // dialog reports onDismiss.
        newPixelAddPicture.setOnClickListener {
            if (!dialogShown) {
                PixelScreensUtil.chooseImageSource(this, this)
                dialogShown = true
            }
        }
        newPixelDownloadPhotoButton.setOnClickListener { attemptDownloadPicture() }
        newPixelChangePhotoButton.setOnClickListener {
            if (!dialogShown) {
                PixelScreensUtil.chooseImageSource(this, this)
                dialogShown = true
            }
        }
        newPixelDeletePhotoButton.setOnClickListener { discardPhoto() }
        newPixelSaveButton.setOnClickListener { attemptSavePixel() }
        // Without a changed image no result is set, so the caller gets the default result.
        newPixelCancelButton.setOnClickListener {
            if (isImageChanged) {
                setResult(RESULT_CREATED)
            }
            finish()
        }
        newPixelPhotoPreview.setOnClickListener {
            // The expanded view uses mTempPicturePath, so a gallery pick shows its returned data
            // string rather than the copied file.
            PixelScreensUtil.expandPicture(
                    this,
                    it,
                    newPixelExpandedPicture,
                    fullscreenExitButton,
                    newPixelParent,
                    mTempPicturePath)
        }
        newPixelExpandedPicture.setOnClickListener {
            PixelScreensUtil.dismissExpandedPicture(
                    newPixelExpandedPicture,
                    fullscreenExitButton,
                    newPixelPhotoPreview)
        }
        fullscreenExitButton?.setOnClickListener {
            PixelScreensUtil.dismissExpandedPicture(
                    newPixelExpandedPicture,
                    fullscreenExitButton,
                    newPixelPhotoPreview)
        }
    }

    /**
     * Resets the views to the has-picture state first; if loading fails, the callback switches
     * them to the error state.
     */
    private fun showPicturePreview(path: String?) {
        resetViewsStatus()
        PixelScreensUtil.showPicturePreview(this, path, newPixelPhotoPreview, newPixelImageError) {
            setupErrorViews()
        }
    }

    /**
     * Runs when the preview cannot load; it disables tapping and hides the upload option, then
     * offers a Drive download if the pixel has a Drive file id.
     */
    private fun setupErrorViews() {
        newPixelImageError?.visibility = View.VISIBLE
        newPixelPhotoPreview.isClickable = false
        newPixelUploadPicture.isChecked = false
        newPixelUploadPicture?.visibility = View.GONE

        if (mPixel?.imageDriveFileId != null) {
            newPixelDownloadPhotoButton?.show()
            newPixelImageError?.text = getString(R.string.error_image_not_found_2)

            // Set up the observer that will wait for the download to end and show the picture
            val uniqueWorkName = ((year * 1000) + (mPixel?.id ?: -1)).toString()
            if (!hasObserver) {
                hasObserver = true
                workManager?.getWorkInfosForUniqueWorkLiveData(uniqueWorkName)
                        ?.observe(this, Observer<List<WorkInfo>> { workInfos ->
                            if (workInfos?.firstOrNull()?.state == WorkInfo.State.SUCCEEDED) {
                                isImageChanged = true
                                mTempPicturePath = mPixel?.imagePath
                                showPicturePreview(mTempPicturePath)
                            }
                        })
            }
        } else {
            newPixelDownloadPhotoButton?.hide()
        }
    }

    /**
     * Returns the screen to the no-picture state; updateImageInfo(null, 0) clears the in-memory
     * image fields, which are stored only if the user saves.
     */
    private fun discardPhoto() {
        newPixelAddPicture?.visibility = View.VISIBLE
        photoPreviewOutline?.visibility = View.GONE
        newPixelDownloadPhotoButton?.hide()
        newPixelUploadPicture.isChecked = false
        newPixelUploadPicture?.visibility = View.GONE
        newPixelChangePhotoButton?.hide()
        newPixelDeletePhotoButton?.hide()
        mTempPicturePath = null
        mCurrentPhotoPath = null
        updateImageInfo(null, 0L)
        newPixelImageError?.visibility = View.GONE
        newPixelPhotoPreview.isClickable = true
    }

    /**
     * The upload checkbox appears only when the pixel has no Drive file id; otherwise it is
     * unchecked and hidden.
     */
    private fun resetViewsStatus() {
        photoPreviewOutline?.visibility = View.VISIBLE
        newPixelPhotoPreview.isClickable = true
        newPixelImageError?.visibility = View.GONE
        newPixelChangePhotoButton?.show()
        newPixelDeletePhotoButton?.show()
        newPixelAddPicture?.visibility = View.GONE
        newPixelDownloadPhotoButton?.hide()
        if (mPixel?.imageDriveFileId == null) {
            newPixelUploadPicture?.visibility = View.VISIBLE
        } else {
            newPixelUploadPicture.isChecked = false
            newPixelUploadPicture?.visibility = View.GONE
        }
    }

    /**
     * Without an account, the confirmation dialog is stored as the success step and sign-in is
     * started; handleSignInResult runs that step.
     */
    private fun attemptDownloadPicture() {
        if (account != null) {
            showDownloadConfirmationDialog()
        } else {
            AlertDialog.Builder(this)
                    .setTitle(R.string.common_signin_button_text_long)
                    .setMessage(R.string.signin_dialog_rationale)
                    .setNegativeButton(R.string.button_cancel) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .setPositiveButton(R.string.signin_dialog_positive_button) { dialog, _ ->
                        dialog.dismiss()
                        setOnSuccessLoginListener {
                            showDownloadConfirmationDialog()
                        }
                        requestSignIn()
                    }
                    .show()
        }
    }

    private fun showDownloadConfirmationDialog() {
        // The size comes from the stored imageSize, and a null pixel shows a size of 0.
        val sizeString = FileUtils.getFormattedFileSize(mPixel?.imageSize ?: 0L)
        AlertDialog.Builder(this)
                .setTitle(R.string.download_dialog_title)
                .setMessage(getString(R.string.download_image_confirmation_rationale, sizeString))
                .setNegativeButton(R.string.button_cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.download_image_positive_button) { dialog, _ ->
                    dialog.dismiss()
                    downloadFromDrive(mPixel)
                }
                .show()
    }

    private fun downloadFromDrive(pixel: Pixel?) {
        val pixelId = pixel?.id ?: -1
        // The name matches the observer in setupErrorViews; with KEEP, a second request while the
        // same work exists is ignored.
        val uniqueWorkName = ((year * 1000) + pixelId).toString()
        val downloadImageWorkRequest =
                OneTimeWorkRequest.Builder(DownloadImageWorker::class.java)
                        .setInputData(workDataOf(
                                DownloadImageWorker.PIXEL_ID to pixelId,
                                DownloadImageWorker.SELECTED_YEAR to year))
                        .build()
        workManager?.enqueueUniqueWork(uniqueWorkName,
                ExistingWorkPolicy.KEEP, downloadImageWorkRequest)
    }

    /**
     * Needs at least one selected mood; otherwise the error label appears and blinks until a mood
     * is clicked.
     */
    private fun attemptSavePixel() {
        val moods = mMoodAdapter?.selected ?: listOf()
        if (moods.isNotEmpty()) {
            if (mCurrentPhotoPath != null) {
                if (isImageFromGallery) {
                    // The gallery copy into app storage happens only here, so the file size is
                    // read after the copy.
                    PixelScreensUtil.copyFromGalleryToApp(this, mByteData, mImageFile)
                }
                mPixel?.imagePath = mCurrentPhotoPath
                // A missing path gives File("").length(), which is 0.
                mPixel?.imageSize = File(mCurrentPhotoPath ?: "").length()
            }

            mPixel?.note = newPixelAddDescription?.text.toString()
            mPixel?.moods = moods

            mSelectedIconName?.let { mPixel?.iconName = it }

            if (newPixelUploadPicture.isChecked) {
                // The upload path saves only after the user confirms the upload; cancelling that
                // dialog leaves the screen open and unsaved.
                attemptUploadPicture {
                    // Runs when the upload is confirmed; save then queues it
                    mPixel?.imageDriveFileId = ""
                    save(mPixel)
                }
            } else {
                save(mPixel)
            }
        } else {
            newPixelErrorLabel?.visibility = View.VISIBLE
            newPixelErrorLabel.startAnimation(setBlinking())
        }
    }

    private fun attemptUploadPicture(successListener: () -> Unit) {
        // Stored first, so both the direct path and the post-sign-in path reach it through
        // saveToDrive.
        uploadStartedListener = successListener
        if (account != null) {
            showUploadConfirmationDialog()
        } else {
            AlertDialog.Builder(this)
                    .setTitle(R.string.common_signin_button_text_long)
                    .setMessage(R.string.signin_dialog_rationale)
                    .setNegativeButton(R.string.button_cancel) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .setPositiveButton(R.string.signin_dialog_positive_button) { dialog, _ ->
                        dialog.dismiss()
                        setOnSuccessLoginListener {
                            showUploadConfirmationDialog()
                        }
                        requestSignIn()
                    }
                    .show()
        }
    }

    internal fun setOnSuccessLoginListener(listener: (account: GoogleSignInAccount) -> Unit) {
        successLoginListener = listener
    }

    internal fun setOnFailLoginListener(listener: () -> Unit) {
        failLoginListener = listener
    }

    private fun requestSignIn() {
        Log.i(TAG, "Requesting sign-in")
        // The result comes back in onActivityResult under RC_SIGN_IN.
        startActivityForResult(client.signInIntent, RC_SIGN_IN)
    }

    private fun showUploadConfirmationDialog() {
        // When reached from attemptSavePixel, imagePath already holds mCurrentPhotoPath, the
        // copied file for gallery pictures.
        val sizeString = FileUtils.getFormattedFileSize(File(mPixel?.imagePath ?: "").length())
        AlertDialog.Builder(this)
                .setTitle(R.string.upload_dialog_title)
                .setMessage(getString(R.string.upload_image_confirmation_rationale, sizeString))
                .setNegativeButton(R.string.button_cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.upload_image_positive_button) { dialog, _ ->
                    dialog.dismiss()
                    saveToDrive(mPixel)
                }
                .show()
    }

    private fun saveToDrive(pixel: Pixel?) {
        // The work is queued by save once the pixel is written, so the worker, which gets only
        // the pixel id and year, reads the saved pixel.
        uploadRequest =
                OneTimeWorkRequest.Builder(UploadImageWorker::class.java)
                        .setInitialDelay(100L, TimeUnit.MILLISECONDS)
                        .setInputData(workDataOf(
                                UploadImageWorker.PIXEL_ID to (pixel?.id ?: -1),
                                UploadImageWorker.SELECTED_YEAR to year
                        ))
                        .build()
        // Runs the step stored by attemptUploadPicture, which calls save, and save enqueues the
        // request.
        uploadStartedListener()
    }

    // A screen recreated while the account chooser is open has no pending step to go on with.
    private var successLoginListener: (account: GoogleSignInAccount) -> Unit = {}

    /**
     * On failure it logs the exception and calls failLoginListener, the same step as a cancelled
     * sign-in.
     */
    private fun handleSignInResult(result: Intent) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener {
                    // Keeps the account, refreshes the upload label and creates the Drive helper
                    // for it before continuing.
                    account = it
                    initializeDrive(it)
                    successLoginListener(it)
                }
                .addOnFailureListener { exception ->
                    Log.e(TAG, "Unable to sign in.", exception)
                    failLoginListener()
                }
    }

    private fun setBlinking(): AlphaAnimation {
        // Fades between transparent and opaque over 1000 ms, reversing without end until
        // onMoodClick clears the animation.
        return AlphaAnimation(0.0f, 1.0f).apply {
            duration = 1000
            startOffset = 20
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        }
    }

    private fun discardIcon() {
        mSelectedIconName = null
        // The pixel's icon is cleared too, because save copies mSelectedIconName only when it is
        // non-null.
        mPixel?.iconName = null
        newPixelAddIcon?.setText(R.string.choose_an_icon_for_this_day)
        newPixelAddIcon?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_insert_icon, 0, 0, 0)
        newPixelDeleteIcon?.visibility = View.GONE
    }

    private fun chooseIcon() {
        // Shares the guard with the picture-source dialog, so only one of them can be open at a
        // time.
        if (!dialogShown) {
            val dialog = AddIconDialogFragment()
            dialog.setIconClickListener(this)
            dialog.show(supportFragmentManager, "add_icon")
            dialogShown = true
        }
    }

    /**
     * finish runs only after the update completes, so the caller reads the saved data; a
     * confirmed upload is queued then too, so its worker does as well.
     */
    private fun save(pixel: Pixel?) {
        // With a null pixel nothing happens and the screen stays open.
        pixel?.let {
            lifecycleScope.launch {
                dbManager?.updatePixel(it, year)
                uploadRequest?.let { request -> workManager?.enqueue(request) }
                setResult(RESULT_CREATED)
                finish()
            }
        }
    }

    /**
     * A new or removed image clears the Drive file id and last-updated time, so resetViewsStatus
     * offers the upload option again.
     */
    private fun updateImageInfo(path: String?, size: Long) {
        mPixel?.apply {
            imagePath = path
            imageDriveFileId = null
            imageLastUpdated = 0L
            imageSize = size
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            requestCode == RC_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK -> {
                isImageFromGallery = false
                // Only a successful capture promotes the temporary path; a cancelled capture keeps
                // the previous picture.
                mCurrentPhotoPath = mTempPhotoPath
                mTempPicturePath = mCurrentPhotoPath
                updateImageInfo(mCurrentPhotoPath, File(mTempPicturePath ?: "").length())
                showPicturePreview(mCurrentPhotoPath)
            }
            requestCode == RC_IMAGE_SELECT && resultCode == Activity.RESULT_OK -> {
                isImageFromGallery = true
                // createImageFile returns the image bytes and the destination file; the bytes are
                // written in attemptSavePixel.
                val fileData = FileUtils.createImageFile(this, data)
                mByteData = fileData.first
                mImageFile = fileData.second
                mCurrentPhotoPath = mImageFile?.absolutePath
                // The preview shows the returned data string, while mCurrentPhotoPath points at
                // the app file that save will fill.
                mTempPicturePath = data?.dataString
                updateImageInfo(mTempPicturePath, File(mTempPicturePath ?: "").length())
                showPicturePreview(mTempPicturePath)
            }
            requestCode == RC_SIGN_IN -> {
                // Any result other than OK with data counts as a failed sign-in.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    handleSignInResult(data)
                } else {
                    failLoginListener()
                }
            }
        }
    }

    override fun onMoodClick() {
        newPixelErrorLabel.clearAnimation()
        // INVISIBLE hides the label but keeps its space in the layout.
        newPixelErrorLabel?.visibility = View.INVISIBLE
    }

    override fun onCameraSelected(dialog: DialogFragment?) {
        dialog?.dismiss()
        // Without a camera feature only a toast is shown; otherwise the new path is kept, but the
        // preview waits for the capture result.
        if (packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) == true) {
            val newPath = PixelScreensUtil.dispatchTakePictureIntent(this, mPixel, RC_IMAGE_CAPTURE)
            newPath?.let {
                mTempPhotoPath = it
            }
        } else {
            Toast.makeText(this, R.string.camera_feat_explanation,
                    Toast.LENGTH_LONG).show()
        }
    }

    override fun onGallerySelected(dialog: DialogFragment?) {
        dialog?.dismiss()
        val intent = Intent()
        intent.type = "image/*"
        // ACTION_OPEN_DOCUMENT is used on KitKat and later, and ACTION_GET_CONTENT on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.action = Intent.ACTION_OPEN_DOCUMENT
        } else {
            intent.action = Intent.ACTION_GET_CONTENT
        }
        startActivityForResult(Intent.createChooser(
                intent, getString(R.string.select_picture_title)),
                RC_IMAGE_SELECT)
    }

    override fun onBackPressed() {
        // Back first closes an expanded picture, then leaves, reporting RESULT_CREATED if the
        // image changed.
        if (newPixelExpandedPicture.visibility == View.VISIBLE) {
            PixelScreensUtil.dismissExpandedPicture(
                    newPixelExpandedPicture,
                    fullscreenExitButton,
                    newPixelPhotoPreview)
        } else {
            if (isImageChanged) {
                setResult(RESULT_CREATED)
            }
            super.onBackPressed()
        }
    }

    override fun onIconSelected(icon: Icon?, dialog: DialogFragment?) {
        newPixelAddIcon?.setText(R.string.change_icon_button)
        val resId = resources.getIdentifier(icon?.iconName, "drawable", BuildConfig.APPLICATION_ID)
        newPixelAddIcon?.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0)
        // Only the view and mSelectedIconName change here; the pixel gets the icon on save.
        mSelectedIconName = icon?.iconName
        newPixelDeleteIcon?.visibility = View.VISIBLE
        dialog?.dismiss()
    }

    override fun onDismiss(dialog: DialogFragment?) {
        // Clears the shared guard so either dialog can open again.
        dialogShown = false
    }

    companion object {
        private const val TAG = "NewPixelActivity"
        const val EXTRA_PIXEL = "pixel_extra"
        const val EXTRA_NOTIFICATION_CHECK = "notification_extra"
        const val EXTRA_PIXEL_IMAGE_CHANGED = "pixel_changed_extra"
        /**
         * Custom result code the caller receives after a save or an image change.
         */
        const val RESULT_CREATED = 9
        const val NOTIFICATION_ID = 31
        /**
         * Request codes tell apart capture, gallery and sign-in results in onActivityResult.
         */
        private const val RC_IMAGE_CAPTURE = 30
        private const val RC_IMAGE_SELECT = 326
        private const val RC_SIGN_IN = 1
    }
}
