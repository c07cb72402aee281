package mx.braretra.marco.squareday.data.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import mx.braretra.marco.squareday.R
import mx.braretra.marco.squareday.data.model.Mood

/**
 * Adapter designed to manage the UI of the moods recycler view
 */
class MoodsAdapter(private val context: Context,
                   private val clickListener: OnClickListener,
                   private var allMoods: List<Mood>)
    : RecyclerView.Adapter<MoodsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = LayoutInflater.from(context).inflate(R.layout.item_current_color, parent, false)
        return ViewHolder(layout)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val mood = allMoods[position]
        // Color.parseColor throws IllegalArgumentException for an unrecognized string, so hexColor
        // must be a form like "#RRGGBB" or "#AARRGGBB". For example, "#4CAF50" gives the opaque
        // int 0xFF4CAF50.
        val moodColor = Color.parseColor(mood.hexColor)
        holder.colorBox?.setCardBackgroundColor(moodColor)
        holder.label?.text = mood.name
        holder.rating?.text = mood.rating.toString()

        // The row is looked up when the click happens, not when the view is bound. A recycled
        // holder, or a list replaced by swapData, therefore resolves to the mood shown now.
        holder.editIcon?.setOnClickListener {
            val clickedMood = allMoods[holder.adapterPosition]
            clickListener.onEditMood(clickedMood)
        }
    }

    override fun getItemCount() = allMoods.size

    /**
     * Updates the data that this RecyclerView.Adapter displays
     */
    fun swapData(newData: List<Mood>) {
        this.allMoods = newData
        notifyDataSetChanged()
    }

    /**
     * Class that defines an interface which will be used to respond to click events in this
     * Adapter
     */
    interface OnClickListener {
        fun onEditMood(mood: Mood)
    }

    /**
     * Class that holds references to all views that are part of this Recycler View UI
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * findViewById yields null when the inflated layout lacks the id, so any missing view is
         * simply skipped during binding.
         */
        val colorBox: CardView? = itemView.findViewById(R.id.currentColorBox)
        val label: TextView? = itemView.findViewById(R.id.currentColorLabel)
        val editIcon: ImageView? = itemView.findViewById(R.id.currentColorEdit)
        val rating: TextView? = itemView.findViewById(R.id.currentColorRating)
    }
}
