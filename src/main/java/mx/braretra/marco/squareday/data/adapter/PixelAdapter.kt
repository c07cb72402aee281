/*
 * Draws a year as a RecyclerView grid of 403 cells: a label column with the day of the month, then
 * one column per month, where each day cell shows a Pixel from mAllPixels. getItemViewType picks
 * one of six layouts for each position and onCreateViewHolder inflates it. onBindViewHolder maps
 * the position to a list index through PixelPositionUtils, then paints mood colors, note and photo
 * indicators, an icon and the today animation. A click takes the same route from position to Pixel
 * and passes it to PixelAdapterOnClickHandler.
 */
package mx.braretra.marco.squareday.data.adapter

import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import mx.braretra.marco.squareday.BuildConfig
import mx.braretra.marco.squareday.R
import mx.braretra.marco.squareday.data.model.Pixel
import mx.braretra.marco.squareday.utils.PixelPositionUtils
import mx.braretra.marco.squareday.utils.PreferencesUtil

/**
 * mTodayPosition is an adapter position, not a list index. mIsLeapYear goes into every
 * PixelPositionUtils mapping, so it decides which positions hold days; both are fixed for the
 * adapter's life.
 */
class PixelAdapter(
        private val mContext: Context,
        private val mClickHandler: PixelAdapterOnClickHandler,
        private var mAllPixels: List<Pixel>,
        private val mTodayPosition: Int,
        private val mIsLeapYear: Boolean
) : RecyclerView.Adapter<PixelAdapter.PixelAdapterViewHolder>() {

    /**
     * Refreshes only the cell for pixelId, so newData should differ from the old list at that
     * pixel alone. The rebind also reruns getItemViewType, so going from one mood to two swaps the
     * layout.
     */
    fun swapData(newData: List<Pixel>, pixelId: Int) {
        mAllPixels = newData
        val position = PixelPositionUtils.getAdapterPositionById(pixelId, mIsLeapYear)
        notifyItemChanged(position)
    }

    fun swapData(newData: List<Pixel>) {
        mAllPixels = newData
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup,
                                    viewType: Int): PixelAdapterViewHolder {
        // Any view type outside the six constants throws here, so a new type needs both a constant
        // and a branch.
        val layoutId = when (viewType) {
            VIEW_TYPE_TODAY -> R.layout.pixel_item_today
            VIEW_TYPE_PIXEL -> R.layout.pixel_grid_item
            VIEW_TYPE_LABEL -> R.layout.pixel_label_item
            VIEW_TYPE_BACKGROUND -> R.layout.pixel_background_item
            VIEW_TYPE_PIXEL_2 -> R.layout.pixel_grid_item2
            VIEW_TYPE_TODAY_2 -> R.layout.pixel_item_today2
            else -> throw IllegalArgumentException("Invalid view type, value of $viewType")
        }
        val view = LayoutInflater.from(mContext)
                .inflate(layoutId, viewGroup, false)

        view.isFocusable = true

        return PixelAdapterViewHolder(view)
    }


    override fun onBindViewHolder(pixelAdapterViewHolder: PixelAdapterViewHolder, position: Int) {
        // A negative index, or a list not loaded yet, skips all pixel styling; only the day label
        // below is still set.
        val pixelIndex = PixelPositionUtils.getPixelIndex(position, mIsLeapYear)
        if (pixelIndex >= 0 && mAllPixels.isNotEmpty()) {
            val pixel = mAllPixels[pixelIndex]
            // Destructuring goes by position in Pixel's components: second is note, third
            // imagePath, seventh timeInMillis, then iconName and moods. Reordering Pixel's
            // properties would shift these without any error.
            val (_, note, imagePath, _, _, _, timeInMillis, iconName, moods) = pixel

            // Holders are recycled, so each indicator is set in both branches; dropping one would
            // let a cell keep an earlier day's indicator.
            if (!TextUtils.isEmpty(note) && PreferencesUtil.showNoteIndicator(mContext)) {
                pixelAdapterViewHolder.noteIndicator?.visibility = View.VISIBLE
            } else {
                pixelAdapterViewHolder.noteIndicator?.visibility = View.INVISIBLE
            }

            if (imagePath != null) {
                if (PreferencesUtil.showPhotoIndicator(mContext)) {
                    pixelAdapterViewHolder.photoIndicator?.visibility = View.VISIBLE
                } else {
                    pixelAdapterViewHolder.photoIndicator?.visibility = View.INVISIBLE
                }
            } else {
                pixelAdapterViewHolder.photoIndicator?.visibility = View.INVISIBLE
            }

            if (iconName != null && PreferencesUtil.showIcon(mContext)) {
                // iconName holds a drawable resource name, looked up by name on every bind.
                val resourceId = mContext.resources.getIdentifier(iconName, "drawable", BuildConfig.APPLICATION_ID)
                // A name with no drawable (id 0) draws no icon.
                pixelAdapterViewHolder.pixelView?.setImageDrawable(if (resourceId != 0) ContextCompat.getDrawable(mContext, resourceId) else null)
            } else {
                pixelAdapterViewHolder.pixelView?.setImageDrawable(null)
            }

            if (moods.isNotEmpty()) {
                // With two or more moods the base view goes transparent, and the first two colors
                // fill pixelView1 and pixelView2, which only the _2 layouts chosen in
                // getItemViewType supply. A third mood or later is not drawn.
                if (moods.size >= 2) {
                    val colorBackground = ContextCompat.getColor(mContext, R.color.transparent)
                    pixelAdapterViewHolder.pixelView?.background = ColorDrawable(colorBackground)

                    // Color.parseColor throws IllegalArgumentException on a hexColor it can't
                    // parse, which fails the whole bind.
                    val colorPrimary = Color.parseColor(moods[0].hexColor)
                    pixelAdapterViewHolder.pixelView1?.background = ColorDrawable(colorPrimary)

                    val colorSecondary = Color.parseColor(moods[1].hexColor)
                    pixelAdapterViewHolder.pixelView2?.background = ColorDrawable(colorSecondary)
                } else {
                    val colorPrimary = Color.parseColor(moods[0].hexColor)
                    pixelAdapterViewHolder.pixelView?.background = ColorDrawable(colorPrimary)
                }
            } else {
                val color = ContextCompat.getColor(mContext, R.color.transparent)
                pixelAdapterViewHolder.pixelView?.background = ColorDrawable(color)
            }

            // The animation plays only on today's cell while it has no mood and its pixel's year
            // matches the current year, so the same position in another year's grid stays still.
            if (position == mTodayPosition && moods.isEmpty()) {
                val currentDate = Calendar.getInstance()
                val currentYear = currentDate.get(Calendar.YEAR)

                val pixelDate = Calendar.getInstance()
                pixelDate.timeInMillis = timeInMillis
                val pixelDateYear = pixelDate.get(Calendar.YEAR)

                if (pixelDateYear == currentYear) {
                    val set = AnimatorInflater.loadAnimator(mContext, R.animator.today_animator) as AnimatorSet
                    set.setTarget(pixelAdapterViewHolder.itemView)
                    set.start()
                }
            }
        }
        // Every position reaches this, day or not; for example position 26 gives column 0 and day
        // 3, and only column-0 cells get text.
        val column = position % 13
        val dayOfMonth = position / 13 + 1
        if (column == 0) {
            pixelAdapterViewHolder.pixelDayView?.text = dayOfMonth.toString()
        }
    }

    // The grid has 13 columns (a label column plus one per month); cells for dates that
    // don't exist (Feb 29 in common years, Feb 30-31 and the 31st of 30-day months) are background
    override fun getItemViewType(position: Int): Int {
        val pixelIndex = PixelPositionUtils.getPixelIndex(position, mIsLeapYear)
        val pixel = if (pixelIndex >= 0 && mAllPixels.isNotEmpty()) mAllPixels[pixelIndex] else null
        val moodsSize = pixel?.moods?.size ?: 0

        // Today is tested first, so today's cell never takes the label or background type.
        return if (position == mTodayPosition) {
            if (moodsSize >= 2) VIEW_TYPE_TODAY_2 else VIEW_TYPE_TODAY
        } else if (position % 13 == 0) {
            VIEW_TYPE_LABEL
        } else if (position == 366) {
            if (mIsLeapYear) {
                if (moodsSize >= 2) VIEW_TYPE_PIXEL_2 else VIEW_TYPE_PIXEL
            } else {
                VIEW_TYPE_BACKGROUND
            }
        } else if (position == 379 ||
                position == 392 ||
                position == 394 ||
                position == 396 ||
                position == 399 ||
                position == 401
        ) {
            VIEW_TYPE_BACKGROUND
        } else {
            if (moodsSize >= 2) VIEW_TYPE_PIXEL_2 else VIEW_TYPE_PIXEL
        }
    }

    // 31 rows of 13 cells
    override fun getItemCount(): Int {
        return 403
    }

    /**
     * Implemented by the adapter's owner; it receives the Pixel behind a tapped day cell.
     */
    interface PixelAdapterOnClickHandler {
        fun onPixelClick(pixel: Pixel)
    }

    inner class PixelAdapterViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        /**
         * Nullable because the six layouts carry different sets of these views, which is why
         * binding uses ?. throughout.
         */
        val pixelView: ImageView? = view.findViewById(R.id.pixelView)
        val pixelView1: ImageView? = view.findViewById(R.id.pixelView1)
        val pixelView2: ImageView? = view.findViewById(R.id.pixelView2)

        val noteIndicator: ImageView? = view.findViewById(R.id.noteIndicator)
        val photoIndicator: ImageView? = view.findViewById(R.id.photoIndicator)

        val pixelDayView: TextView? = view.findViewById(R.id.pixel_day_view)

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val position = adapterPosition
            val pixelId = PixelPositionUtils.getPixelIdByPosition(position, mIsLeapYear)
            // A cell that is not a day has no pixel, and an empty list has no pixels yet, so the
            // click is ignored.
            if (pixelId != PixelPositionUtils.NOT_A_DAY && mAllPixels.isNotEmpty()) {
                // The index comes from the same position mapping used in binding, so the click
                // hands over the Pixel that the cell shows.
                val pixelIndex = PixelPositionUtils.getPixelIndex(position, mIsLeapYear)
                val pixel = mAllPixels[pixelIndex]
                mClickHandler.onPixelClick(pixel)
            }
        }
    }

    companion object {
        private const val VIEW_TYPE_TODAY = 0
        private const val VIEW_TYPE_PIXEL = 1
        private const val VIEW_TYPE_LABEL = 2
        private const val VIEW_TYPE_BACKGROUND = 3
        private const val VIEW_TYPE_PIXEL_2 = 4
        private const val VIEW_TYPE_TODAY_2 = 5
    }
}
