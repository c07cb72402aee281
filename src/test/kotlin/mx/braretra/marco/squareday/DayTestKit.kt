package mx.braretra.marco.squareday

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Helpers of the year-grid, new-day and day-detail tests. */
object DayTestKit {
    /** Binds grid position [pos] through the app's adapter and returns the cell's view. */
    fun gridCell(grid: RecyclerView, pos: Int): View {
        val adapter = grid.adapter!!
        val holder = adapter.createViewHolder(grid, adapter.getItemViewType(pos))
        adapter.bindViewHolder(holder, pos)
        return holder.itemView
    }

    fun View.bgColor(id: Int): Int? = (findViewById<View>(id)?.background as? ColorDrawable)?.color

    /** The grid once MainActivity has given it a new adapter for [year]. */
    fun gridOf(activity: MainActivity, year: Int, old: RecyclerView.Adapter<*>? = null): RecyclerView {
        val grid = activity.findViewById<RecyclerView>(R.id.pixelsGrid)
        waitUntil { grid.adapter != null && grid.adapter !== old && activity.supportActionBar?.title == year.toString() }
        return grid
    }

    /** A gallery picture: a content URI whose name and size come from a query, as a picker serves it. */
    class GalleryProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
                MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(uri.lastPathSegment!!, BYTES.size)) }
        override fun getType(uri: Uri): String = "image/jpeg"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            val BYTES = byteArrayOf(1, 2, 3, 4, 5)

            /** Serves content://gallery/<name> and returns it as a picker's result. */
            fun pick(activity: Activity, name: String): Intent {
                Robolectric.setupContentProvider(GalleryProvider::class.java, "gallery")
                val uri = Uri.parse("content://gallery/$name")
                // Like many providers, the stream hands out fewer bytes a read than asked for.
                shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) {
                    object : java.io.FilterInputStream(BYTES.inputStream()) {
                        override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 2))
                    }
                }
                return Intent().setData(uri)
            }
        }
    }

    fun RecyclerView.row(pos: Int): View {
        waitUntil { findViewHolderForAdapterPosition(pos) != null }
        return findViewHolderForAdapterPosition(pos)!!.itemView
    }

    fun dialogOf(activity: FragmentActivity, tag: String): android.app.Dialog {
        waitUntil { (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        return (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!
    }
}
