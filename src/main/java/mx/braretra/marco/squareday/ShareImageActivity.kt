/*
 * Shows the displayed year's mood colors with their descriptions and a saved calendar image, then
 * captures the whole window as a JPEG, overwrites that same file with it, offers it through the
 * system share sheet and closes. onCreate fills the list from the database, seeding predefined
 * moods when the year has none, and asks Glide to load the file with this activity as the request
 * listener. A successful load schedules the capture and share, and a failed one shows a toast and
 * closes. saveBitmap must run before shareIt, because it sets imagePath, which shareIt reads.
 */
package mx.braretra.marco.squareday

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mx.braretra.marco.squareday.data.adapter.ColorsDescAdapter
import mx.braretra.marco.squareday.data.db.DatabaseManager
import mx.braretra.marco.squareday.utils.PreferencesUtil
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class ShareImageActivity : AppCompatActivity(), RequestListener<Drawable?> {

    companion object {
        private const val TAG = "ShareImage"
    }

    /**
     * Assigned only in saveBitmap, so calling shareIt first would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var imagePath: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_image)
        supportActionBar?.title = getString(R.string.toolbar_title, PreferencesUtil.getDisplayedYear(this@ShareImageActivity))

        val displayedYear = PreferencesUtil.getDisplayedYear(this@ShareImageActivity)
        lifecycleScope.launch {
            var dataSet = DatabaseManager.getInstance(this@ShareImageActivity)?.queryAllMoods(displayedYear)
            // If getInstance returns null, size is null and the check is false, so nothing is
            // seeded and the adapter receives null.
            if (dataSet?.size == 0) {
                Log.i(TAG, "No colors data, inserting for the first time")
                DatabaseManager.getInstance(this@ShareImageActivity)?.insertPredefinedMoods(displayedYear)
                dataSet = DatabaseManager.getInstance(this@ShareImageActivity)?.queryAllMoods(displayedYear)
            }

            val adapter = ColorsDescAdapter(this@ShareImageActivity, dataSet)
            findViewById<RecyclerView>(R.id.colorsDescription).apply {
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(this@ShareImageActivity)

                this.adapter = adapter
            }

            // This is the same path that saveBitmap writes to, so the image shown here is replaced
            // by the capture taken after it loads.
            val filePath = File("${getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/PixelYear/screenshot.jpeg")

            // Disk and memory caching are turned off so Glide reads the file's current bytes
            // rather than an older cached copy of the same path.
            Glide.with(this@ShareImageActivity)
                .load(filePath)
                .addListener(this@ShareImageActivity)
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                .into(findViewById<ImageView>(R.id.fullCalendar))
        }
    }

    private fun shareScreenshot() {
        saveBitmap(takeScreenshot())
        shareIt()
    }

    private fun takeScreenshot(): Bitmap {
        val rootView = window.decorView.rootView
        // The bitmap matches the root view's size, so a 1080 by 2400 window at 4 bytes per pixel
        // needs about 10.4 MB.
        val bitmap = Bitmap.createBitmap(rootView.width, rootView.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The canvas is filled with the background color first, so any transparent parts of the
        // view are given that color before the JPEG is written.
        canvas.drawColor(ContextCompat.getColor(this, R.color.background))
        rootView.draw(canvas)

        return bitmap
    }

    private fun saveBitmap(bm: Bitmap) {
        val path = "${getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/PixelYear/screenshot.jpeg"
        // imagePath is set before the write is attempted, so shareIt still runs after a logged
        // failure and shares whatever the file then holds.
        imagePath = File(path)
        try {
            val fos = FileOutputStream(imagePath)
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
        } catch (e: FileNotFoundException) {
            Log.w(TAG, "File not found: " + e.message)
        } catch (e: IOException) {
            Log.w(TAG, "IO Exception: " + e.message)
        }
    }

    private fun shareIt() {
        // The authority must match a FileProvider declared for the app, or getUriForFile throws
        // IllegalArgumentException.
        val uri: Uri = FileProvider.getUriForFile(this@ShareImageActivity, "com.example.squareday.provider", imagePath)
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "image/jpeg"
        val shareBody: String = resources.getString(R.string.share_body, "https://play.google.com/store/apps/details?id=com.example.squareday")
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.intent_subject))
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri)
        // This flag lets the app the user picks read the content URI without any storage
        // permission of its own.
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(sharingIntent, resources.getString(R.string.intent_chooser)))
    }

    override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable?>, isFirstResource: Boolean): Boolean {
        Log.w(TAG, "Image load failed")
        Toast.makeText(this@ShareImageActivity, R.string.share_image_error, Toast.LENGTH_LONG).show()
        finish()

        // Returning false lets Glide go on with its normal failure handling for the target.
        return false
    }

    override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable?>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        lifecycleScope.launch {
            // The 100 ms pause gives the ImageView time to draw the loaded drawable before the
            // window is captured.
            delay(100)
            shareScreenshot()
            finish()
        }

        // Returning false lets Glide place the drawable into the ImageView itself.
        return false
    }
}
