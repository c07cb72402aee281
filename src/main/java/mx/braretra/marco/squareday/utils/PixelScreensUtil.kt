package mx.braretra.marco.squareday.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import mx.braretra.marco.squareday.R
import mx.braretra.marco.squareday.data.model.Pixel
import mx.braretra.marco.squareday.dialog.ChooseSourceDialogFragment

/**
 * A helper object for screens that show pixel related data
 */
object PixelScreensUtil {

    private const val AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

    /**
     * This is shared by every expandPicture call, so only one zoom animation is tracked at a time.
     */
    private var animator: Animator? = null

    const val TAG = "PixelScreensUtil"

    /**
     * Creates an adaptive banner ad inside [adContainer] based on its width
     */
    fun setupAd(context: Activity, adContainer: FrameLayout): AdView {

        // Register the test devices for ad requests.
        val configuration = RequestConfiguration.Builder()
                .setTestDeviceIds(Constants.TEST_DEVICES)
                .build()

        // This configuration is process-wide and applies to every later ad request, not just this
        // AdView.
        MobileAds.setRequestConfiguration(configuration)

        val adView = AdView(context)
        adContainer.addView(adView)


        // Since we're loading the banner based on the adContainerView size, we need to wait until this
        // view is laid out before we can get the width.
        adContainer
                .viewTreeObserver
                .addOnGlobalLayoutListener(
                        object : ViewTreeObserver.OnGlobalLayoutListener {
                            // Only the first layout pass loads the banner. The listener stays
                            // registered, so later passes still call onGlobalLayout and do
                            // nothing.
                            var initialLayoutComplete = false

                            override fun onGlobalLayout() {
                                if (!initialLayoutComplete) {
                                    initialLayoutComplete = true
                                    // Load the ad
                                    loadBanner(adView, context, adContainer)
                                }
                            }
                        })

        return adView
    }

    /**
     * Loads a banner into [adView]
     */
    fun loadBanner(adView: AdView, activity: Activity, adContainer: FrameLayout) {
        // The unit id and size are set before loadAd, because the request is built from them.
        adView.adUnitId = AD_UNIT_ID
        adView.adSize = getAdSize(activity, adContainer)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    /**
     * Get width of layout to set ad size
     */
    private fun getAdSize(context: Activity, adContainer: FrameLayout): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = context.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = adContainer.width.toFloat()
        // The width is 0 until the container has been laid out, so the full display width is used
        // instead.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        // The ad SDK expects dp, not pixels. Example: 1080 px at density 2.75 gives 392 dp.
        val adWidth = (adWidthPixels / density).toInt()

        // Get adaptive ad size and return for setting on the ad view
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                context, adWidth
        )
    }

    /**
     * Hides [expandedPicture] and sets alpha of [picture] back to 1.0f
     */
    fun dismissExpandedPicture(expandedPicture: View, exitButton: View, picture: ImageView) {
        // INVISIBLE keeps the views' layout space, so showing them again causes no relayout.
        expandedPicture.visibility = View.INVISIBLE
        exitButton.visibility = View.INVISIBLE
        picture.alpha = 1f
    }

    /**
     * Creates a zoom-in-zoom-out transition for viewing a picture in full screen
     */
    fun expandPicture(context: Context, thumbView: View, expandedPicture: ImageView,
                              exitButton: View?, parentView: View?, picturePath: String?) {
        // Retrieve and cache the system's default "short" animation time.
        val shortAnimationDuration: Int? = context.resources?.getInteger(
                android.R.integer.config_shortAnimTime)

        // If there's an animation in progress, cancel it immediately and proceed with this one.
        animator?.cancel()

        // Caching is disabled on disk and in memory, so the file at picturePath is reread on every
        // load. A file replaced at the same path is never shown from a stale cache.
        Glide.with(context).load(picturePath).apply(RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                .into(expandedPicture)

        // Calculate the starting and ending bounds
        val startBounds = Rect()
        val finalBounds = Rect()
        val globalOffset = Point()

        // The start bounds are the global visible rectangle of the thumb,
        // and the final bounds are the global visible rectangle of the container view.
        thumbView.getGlobalVisibleRect(startBounds)
        parentView?.getGlobalVisibleRect(finalBounds, globalOffset)

        // Make both bounds relative to the container view
        startBounds.offset(-globalOffset.x, -globalOffset.y)
        finalBounds.offset(-globalOffset.x, -globalOffset.y)

        // Adjust the start bounds to be the same aspect ratio as the final bounds using the
        // "center crop" technique. This prevents undesirable stretching during the animation.
        // Also calculate the start scaling factor (the end scaling factor is always 1.0).
        val startScale: Float
        val startBoundsFl = RectF(startBounds)
        val endBounds = RectF(finalBounds)
        // Compares width/height aspect ratios. Example: end 1080x1920 (0.5625) against start
        // 200x200 (1.0) takes the else branch. startScale = 200/1080 ≈ 0.185 and startHeight ≈
        // 355.6, so deltaHeight ≈ 77.8, which truncates to 77 on each side.
        if (endBounds.width() / endBounds.height() > startBoundsFl.width() / startBoundsFl.height()) {
            // Extend start bounds horizontally
            startScale = startBoundsFl.height() / endBounds.height()
            val startWidth: Float = startScale * endBounds.width()
            val deltaWidth: Float = (startWidth - startBoundsFl.width()) / 2
            startBoundsFl.left -= deltaWidth.toInt()
            startBoundsFl.right += deltaWidth.toInt()
        } else {
            // Extend start bounds vertically
            startScale = startBoundsFl.width() / endBounds.width()
            val startHeight: Float = startScale * endBounds.height()
            val deltaHeight: Float = (startHeight - startBoundsFl.height()) / 2
            startBoundsFl.top -= deltaHeight.toInt()
            startBoundsFl.bottom += deltaHeight.toInt()
        }

        // Hide the thumbnail and show the zoomed-in view. When the animation begins,
        // it will position the zoomed-in view in the place of the thumbnail.
        thumbView.alpha = 0f
        expandedPicture.visibility = View.VISIBLE
        exitButton?.visibility = View.VISIBLE

        // Set the pivot point for SCALE_X and SCALE_Y transformations
        // to the top-left corner of the zoomed-in view (the default
        // is the center of the view).
        expandedPicture.pivotX = 0f
        expandedPicture.pivotY = 0f

        // Construct and run the parallel animation of the four translation and
        // scale properties (X, Y, SCALE_X, and SCALE_Y).
        animator = AnimatorSet()
        (animator as AnimatorSet).play(ObjectAnimator.ofFloat(expandedPicture, View.X,
                startBoundsFl.left, endBounds.left)).apply {
            with(ObjectAnimator.ofFloat(expandedPicture, View.Y,
                    startBoundsFl.top, endBounds.top))
            with(ObjectAnimator.ofFloat(expandedPicture, View.SCALE_X,
                    startScale, 1f))
            with(ObjectAnimator.ofFloat(expandedPicture, View.SCALE_Y,
                    startScale, 1f))
        }
        // If resources are unavailable, the duration falls back to 0 and the view jumps straight
        // to its final bounds.
        animator?.duration = shortAnimationDuration?.toLong() ?: 0L
        animator?.interpolator = DecelerateInterpolator()
        animator?.addListener(object : AnimatorListenerAdapter() {

            override fun onAnimationCancel(animation: Animator) {
                animator = null
            }

            override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
                animator = null
            }
        })
        animator?.start()
    }

    /**
     * Handle click for add image
     */
    fun chooseImageSource(listener: ChooseSourceDialogFragment.ClickListener, activity: FragmentActivity) {
        val chooseSourceDialogFragment = ChooseSourceDialogFragment()
        chooseSourceDialogFragment.setClickListener(listener)
        chooseSourceDialogFragment.show(activity.supportFragmentManager,
                "choose_image_source")
    }

    /**
     * Handler for when image load failed
     */
    fun handleImageLoadFailed(context: Context, e: GlideException?,
                                      errorView: TextView?) {
        // Only the first root cause picks the rationale. A null exception or an empty list falls
        // to the generic rationale.
        val rootCause: Throwable? = e?.rootCauses?.firstOrNull()

        Log.w(TAG, "rootCause: $rootCause", e)

        val errorRationale = when (rootCause) {
            is FileNotFoundException -> R.string.error_image_not_found_rationale_1
            is SecurityException -> R.string.error_image_not_found_rationale_2
            else -> R.string.error_image_not_found_rationale_3
        }

        errorView?.text = context.getString(R.string.error_image_not_found,
                context.getString(errorRationale))
    }

    /**
     * Starts Camera Intent to capture image
     * Returns the path of the file the photo is written to, or null
     */
    fun dispatchTakePictureIntent(context: FragmentActivity, pixel: Pixel?, requestCode: Int): String? {
        // Returns null when no camera app resolves or the file can't be created. The path is
        // returned before the capture finishes, so the caller must keep it until the result
        // arrives.
        var currentPhotoPath: String? = null
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        if (takePictureIntent.resolveActivity(context.packageManager)
                != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = FileUtils.createImageFile(context, pixel?.timeInMillis)
                // The path is recorded only after createImageFile returns without throwing.
                currentPhotoPath = photoFile.absolutePath
            } catch (ex: IOException) {
                ex.printStackTrace()
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                val photoURI: Uri = FileProvider.getUriForFile(context,
                        "com.example.squareday.provider", photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) Uri.fromFile(photoFile) else photoURI)
                context.startActivityForResult(takePictureIntent, requestCode)
            }
        } else {
            Toast.makeText(context, R.string.camera_no_app,
                    Toast.LENGTH_LONG).show()
        }

        return currentPhotoPath
    }

    /**
     * Copies byte array of image from gallery into [imageFile]
     * and shows whether the copy succeeded
     */
    fun copyFromGalleryToApp(context: Context, byteData: ByteArray?, imageFile: File?) {

        //See if bytes can be copied
        if (FileUtils.copyByteArrayToFile(byteData, imageFile)) {
            Log.i(TAG, "Image copied successfully to app directory")
            Toast.makeText(context, R.string.file_copy_successful,
                    Toast.LENGTH_LONG).show()
        } else {
            Log.w(TAG, "Image not copied to app directory")
            Toast.makeText(context, R.string.file_copy_unsuccessful,
                    Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Shows picture based on glide source
     * The image is neither cached on disk nor in memory
     */
    fun showPicturePreview(context: Context, imagePath: String?, picture: ImageView,
                                   errorView: TextView?, listener: () -> Unit) {

        // Caching is off here for the same reason as in expandPicture: each preview rereads
        // imagePath.
        Glide.with(context).load(imagePath).apply(RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                .error(R.drawable.ic_broken_image)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?,
                                              isFirstResource: Boolean): Boolean {
                        handleImageLoadFailed(context, e, errorView)
                        listener()
                        // Returning false lets Glide still put the error drawable into picture
                        // after the error text is set.
                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?,
                                                 dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        // Returning false lets Glide set the loaded drawable on the target as
                        // usual.
                        return false
                    }

                })
                .into(picture)
    }
}
