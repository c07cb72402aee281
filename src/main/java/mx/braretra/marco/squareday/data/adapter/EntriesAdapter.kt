/*
 * Binds a list of Pixel day entries to summary cards in a RecyclerView, one card per entry.
 * onCreateViewHolder inflates the card layout, and EntriesViewHolder looks up its child views
 * once. onBindViewHolder then fills in the date, photo, mood colors, icon and note from the entry
 * at that position. The entry list is the only state: getItemCount and onBindViewHolder read it,
 * and only swapData replaces it, then forces a full rebind.
 */
package mx.braretra.marco.squareday.data.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import java.io.File
import mx.braretra.marco.squareday.BuildConfig
import mx.braretra.marco.squareday.R
import mx.braretra.marco.squareday.data.model.Pixel
import mx.braretra.marco.squareday.utils.DateUtils

/**
 * The context is used for inflation, for string, color and drawable resources, and as the Glide
 * request owner for every row.
 */
class EntriesAdapter(private val context: Context, entries: List<Pixel>) : RecyclerView.Adapter<EntriesAdapter.EntriesViewHolder>() {

    /**
     * Callers can read this list to find the Pixel behind a position, while the private setter
     * leaves swapData as the only way to replace it.
     */
    var entries: List<Pixel> = entries
        private set

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EntriesViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_summary_entry, parent, false)

        return EntriesViewHolder(view)
    }

    override fun onBindViewHolder(holder: EntriesViewHolder, position: Int) {
        val entry = entries[position]

        // Set entry date
        val timeInMillis = entry.timeInMillis
        // The date pattern comes from the display_date string resource, so a different resource
        // gives a different shown format; the result is capitalized before it is displayed.
        val date = DateFormat.format(context.getString(R.string.display_date), timeInMillis)

        holder.date?.text = DateUtils.getDateCapitalized(date)

        // Set entry photo
        val filename = entry.imagePath ?: "not-a-file"      // Get the path or a fake name
        // Caching is switched off for both requests, so each bind reads the file again and a photo
        // rewritten at the same path is not served stale from Glide's caches. A file that exists
        // but fails to load shows ic_broken_image.
        if(File(filename).exists()) {                       //  and check if it's a file
            holder.picture?.let {
                Glide.with(context)
                    .load(entry.imagePath)
                    .apply(RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true))
                    .error(R.drawable.ic_broken_image)
                    .into(it)
            }
        } else {
            holder.picture?.let {
                Glide.with(context)
                    .load(R.drawable.ic_outline_image_not_supported_24)
                    .apply(RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true))
                    .into(it)
            }
        }

        // Set entry moods
        entry.moods.let {
            // Every branch sets colorBox, both pixelViews and colorName, because holders are
            // recycled and any view left untouched would keep the previous entry's colors or text.
            when {
                it.isNotEmpty() -> {

                    // Two or more moods split the square between the first two moods only; with
                    // three moods, the third is neither drawn nor named.
                    if (it.size >= 2) {
                        // Set the colorBox to transparent
                        var bgColor = ContextCompat.getColor(context, R.color.transparent)
                        holder.colorBox?.setCardBackgroundColor(bgColor)

                        //Set the first color
                        bgColor = Color.parseColor(it[0].hexColor)
                        holder.pixelView1?.background = ColorDrawable(bgColor)

                        //Set the second color
                        bgColor = Color.parseColor(it[1].hexColor)
                        holder.pixelView2?.background = ColorDrawable(bgColor)

                        // Set entry name
                        holder.colorName?.text = context.getString(
                            R.string.pixel_detail_title_2_moods, it[0].name, it[1].name)
                    } else {
                        // Set the colorBox to the mood color
                        val bgColor = Color.parseColor(it[0].hexColor)
                        holder.colorBox?.setCardBackgroundColor(bgColor)

                        // Set entry name
                        holder.colorName?.text = it[0].name

                        // Set background for both pixelViews to transparent
                        val transparent = ContextCompat.getColor(context, R.color.transparent)
                        holder.pixelView1?.background = ColorDrawable(transparent)
                        holder.pixelView2?.background = ColorDrawable(transparent)
                    }
                }
                else -> {
                    // Set colorBox to transparent
                    val transparent = ContextCompat.getColor(context, R.color.transparent)
                    holder.colorBox?.setCardBackgroundColor(transparent)

                    // Set background for both pixelViews to transparent
                    holder.pixelView1?.background = ColorDrawable(transparent)
                    holder.pixelView2?.background = ColorDrawable(transparent)

                    // Set entry name
                    holder.colorName?.text = ""
                }
            }
        }

        // Set entry icon
        entry.iconName?.let {
            // The drawable is looked up by name in the application package; a name with no
            // drawable (id 0) gets the default icon.
            val id = context.resources?.getIdentifier(it, "drawable", BuildConfig.APPLICATION_ID)
                ?.takeIf { resId -> resId != 0 } ?: R.drawable.icon_sentiment_satisfied
            holder.icon?.setImageDrawable(ContextCompat.getDrawable(context, id))
        } ?: holder.icon?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.none))

        // Set entry note
        if(TextUtils.isEmpty(entry.note)) {
            holder.note?.setText(R.string.no_description_provided)
            holder.note?.setTextColor(ContextCompat.getColor(context, R.color.light_gray))
        } else {
            holder.note?.text = entry.note
            holder.note?.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
        }

    }

    override fun getItemCount(): Int {
        return entries.size
    }

    /**
     * notifyDataSetChanged rebinds every visible row with no diffing, so the whole list redraws
     * even when only one entry changed.
     */
    fun swapData(newEntries: List<Pixel>) {
        entries = newEntries
        notifyDataSetChanged()
    }

    /**
     * Views are looked up once per holder. They are nullable and always used with ?., so a layout
     * without one of these ids leaves that part of the card unset instead of crashing.
     */
    inner class EntriesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var date: TextView? = itemView.findViewById(R.id.entryDate)
        var picture: ImageView? = itemView.findViewById(R.id.entryPhoto)
        var colorBox: CardView? = itemView.findViewById(R.id.entryColorBox)
        var pixelView1: ImageView? = itemView.findViewById(R.id.entryPixelView1)
        var pixelView2: ImageView? = itemView.findViewById(R.id.entryPixelView2)
        var icon: ImageView? = itemView.findViewById(R.id.entryIcon)
        var colorName: TextView? = itemView.findViewById(R.id.entryColorName)
        var note: TextView? = itemView.findViewById(R.id.entryNoteText)
    }
}
