// Stand-in for kotlin-android-extensions (retired compiler plugin): the view ids of layout activity_new_pixel that NewPixelActivity uses.
package kotlinx.android.synthetic.main.activity_new_pixel

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import mx.braretra.marco.squareday.R

/**
 * Each read calls findViewById again, whereas the plugin cached found views per activity.
 */
val Activity.newPixelToolbar: Toolbar get() = findViewById(R.id.newPixelToolbar)
val Activity.ad_view_container: FrameLayout get() = findViewById(R.id.ad_view_container)
val Activity.newPixelDate: TextView get() = findViewById(R.id.newPixelDate)
val Activity.newPixelAddDescription: EditText get() = findViewById(R.id.newPixelAddDescription)
val Activity.newPixelAddIcon: Button get() = findViewById(R.id.newPixelAddIcon)
val Activity.newPixelDeleteIcon: View get() = findViewById(R.id.newPixelDeleteIcon)
val Activity.newPixelColorList: RecyclerView get() = findViewById(R.id.newPixelColorList)
val Activity.newPixelErrorLabel: TextView get() = findViewById(R.id.newPixelErrorLabel)
val Activity.newPixelAddPicture: View get() = findViewById(R.id.newPixelAddPicture)
val Activity.photoPreviewOutline: CardView get() = findViewById(R.id.photoPreviewOutline)
val Activity.newPixelPhotoPreview: ImageView get() = findViewById(R.id.newPixelPhotoPreview)
val Activity.newPixelImageError: TextView get() = findViewById(R.id.newPixelImageError)
val Activity.newPixelChangePhotoButton: FloatingActionButton get() = findViewById(R.id.newPixelChangePhotoButton)
val Activity.newPixelDeletePhotoButton: FloatingActionButton get() = findViewById(R.id.newPixelDeletePhotoButton)
val Activity.newPixelDownloadPhotoButton: FloatingActionButton get() = findViewById(R.id.newPixelDownloadPhotoButton)
val Activity.newPixelUploadPicture: CheckBox get() = findViewById(R.id.newPixelUploadPicture)
val Activity.newPixelSaveButton: Button get() = findViewById(R.id.newPixelSaveButton)
val Activity.newPixelCancelButton: Button get() = findViewById(R.id.newPixelCancelButton)
val Activity.newPixelExpandedPicture: ImageView get() = findViewById(R.id.newPixelExpandedPicture)
val Activity.fullscreenExitButton: View get() = findViewById(R.id.fullscreenExitButton)
val Activity.newPixelParent: View get() = findViewById(R.id.newPixelParent)
