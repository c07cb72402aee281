/*
 * Shows each Mood in mAllMoods as a colored card and reports the Mood of a tapped card to the
 * ColorOnClickHandler; swapData replaces the list and redraws every card.
 */
package mx.braretra.marco.squareday.data.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import mx.braretra.marco.squareday.R
import mx.braretra.marco.squareday.data.model.Mood

class PreviousColorsAdapter(
    private val mContext: Context,
    private var mAllMoods: List<Mood>,
    private val mClickHandler: ColorOnClickHandler
) : RecyclerView.Adapter<PreviousColorsAdapter.ColorViewHolder>() {
    interface ColorOnClickHandler {
        fun onColorClick(mood: Mood)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_color, parent, false)
        return ColorViewHolder(view)
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        val mood = mAllMoods[position]
        // Color.parseColor throws IllegalArgumentException on a hexColor it can't read, so each
        // mood needs a valid color string.
        val colorInt = Color.parseColor(mood.hexColor)
        holder.moodColor?.setCardBackgroundColor(colorInt)
    }

    override fun getItemCount(): Int {
        return mAllMoods.size
    }

    /**
     * Every card rebinds, since the new list may differ in length and order.
     */
    fun swapData(moods: List<Mood>) {
        mAllMoods = moods
        notifyDataSetChanged()
    }

    inner class ColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var moodColor: CardView? = itemView.findViewById(R.id.itemColor)

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // layoutPosition is the position the card was last laid out at, used directly
                    // as the index into mAllMoods.
                    val mood = mAllMoods[layoutPosition]
                    mClickHandler.onColorClick(mood)
                }
            })
        }
    }
}
