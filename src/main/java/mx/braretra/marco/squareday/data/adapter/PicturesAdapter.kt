package mx.braretra.marco.squareday.data.adapter

import android.content.Context
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import mx.braretra.marco.squareday.R
import mx.braretra.marco.squareday.data.model.Pixel
import mx.braretra.marco.squareday.utils.DateUtils

/**
 * Adapter in charge of displaying photos
 *
 * @param context Context in which the adapter is running
 * @param entries List of dates and photo paths
 */
class PicturesAdapter(
    private val context: Context,
    private val entries: List<Pixel>
) : RecyclerView.Adapter<PicturesAdapter.ViewHolder>() {


    /**
     * Required method to inflate the card and create our view holder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = LayoutInflater
            .from(context)
            .inflate(R.layout.item_summary_picture, parent, false)

        return ViewHolder(layout)
    }

    /**
     * Required method for filling the data
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val entry = entries[position]
        // The pattern comes from a string resource and is applied to epoch milliseconds in the
        // device's default locale.
        val date = DateFormat.format(
            context.getString(R.string.display_date),
            entry.timeInMillis
        )

        holder.date?.text = DateUtils.getDateCapitalized(date)

        // Disk and memory caching are both off, so the file at imagePath is read again on every
        // bind and a replaced file never shows a stale bitmap. A failed load shows
        // ic_broken_image.
        val imagePath = entry.imagePath
        // Display image
        holder.picture?.let { picture ->
            Glide.with(context)
                .load(imagePath)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                )
                .error(R.drawable.ic_broken_image)
                .into(picture)
        }
    }

    /**
     * Returns the number of captured pictures
     */
    override fun getItemCount() = entries.size

    /**
     * Class that holds all references to the loaded views
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * findViewById may return null here, and binding uses safe calls, so a layout without
         * these ids leaves the row empty.
         */
        val date = itemView.findViewById<TextView>(R.id.pictureDate)
        val picture = itemView.findViewById<ImageView>(R.id.picture)
    }
}
