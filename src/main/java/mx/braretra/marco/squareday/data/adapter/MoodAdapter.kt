/*
 * Shows a list of moods as coloured boxes with labels and tracks which ones the user picked, in
 * either single-choice or multiple-choice mode. Selection lives in the positions map, whose key
 * set is the set of selected rows; clicks in the holder update it and notify the rows involved,
 * and the selected getter maps those keys back to moods. A long click switches from single to
 * multiple mode, and the view type follows the mode, so rows are reinflated with the other layout
 * after a full refresh. Every click and the start of every long click reports to the
 * MoodOnClickHandler.
 */
package mx.braretra.marco.squareday.data.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import mx.braretra.marco.squareday.R
import mx.braretra.marco.squareday.data.model.Mood

class MoodAdapter(
        private val mContext: Context,
        private val mAllMoods: List<Mood>,
        private val mClickHandler: MoodOnClickHandler
) : RecyclerView.Adapter<MoodAdapter.ColorViewHolder>() {

    /**
     * selectedPos is the last single-choice row, starting at NO_POSITION; positions holds selected
     * rows as keys, and only keys matter since every stored value is true.
     */
    private var isMultipleSelection = false
    private var selectedPos = RecyclerView.NO_POSITION
    private var positions: HashMap<Int, Boolean> = HashMap()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {

        // Any unknown view type falls back to the single-choice layout.
        val layout = when (viewType) {
            SINGLE_CHOICE -> {
                R.layout.item_color_of_day
            }
            MULTIPLE_CHOICE -> {
                R.layout.item_mood_multiple_choice
            }
            else -> R.layout.item_color_of_day
        }
        val view = LayoutInflater.from(mContext).inflate(layout, parent, false)
        return ColorViewHolder(view)
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        // Selection is decided from the map's keys, not its values, so a row counts as selected as
        // long as its key is present.
        val isSelected = positions.keys.contains(position)
        holder.itemView.isSelected = isSelected
        val mood = mAllMoods[position]
        val (_, label, hexColor) = mood
        val color = Color.parseColor(hexColor)
        holder.moodColor?.setCardBackgroundColor(color)
        holder.moodLabel?.text = label
        holder.checkBox?.isChecked = isSelected
    }

    override fun getItemCount(): Int {
        return mAllMoods.size
    }

    /**
     * Every row reports the same type for the current mode, so switching modes and calling
     * notifyDataSetChanged reinflates all rows.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isMultipleSelection) {
            MULTIPLE_CHOICE
        } else SINGLE_CHOICE
    }

    inner class ColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var moodColor: CardView? = itemView.findViewById(R.id.colorBox)
        var moodLabel: TextView? = itemView.findViewById(R.id.colorLabel)
        var checkBox: CheckBox? = itemView.findViewById(R.id.colorCheckbox)

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // layoutPosition is read at click time because the holder may have been
                    // rebound to another row since it was created.
                    val clickedPosition = layoutPosition

                    // In multiple mode a selected row is toggled off; an unselected row is added
                    // only while fewer than 2 are selected, so a third pick is ignored, though the
                    // handler is still called.
                    if (isMultipleSelection) {
                        if (positions[clickedPosition] == true) {
                            positions.remove(clickedPosition)
                            notifyItemChanged(clickedPosition)
                        } else if (positions.size < 2) {
                            positions[clickedPosition] = true
                            notifyItemChanged(clickedPosition)
                        }
                    } else {
                        // This is single selection
                        notifyItemChanged(selectedPos)
                        // The previous row is refreshed first so it is drawn unselected, then the
                        // map is cleared and refilled with just the new row.
                        selectedPos = layoutPosition
                        positions.clear()
                        positions[selectedPos] = true
                        notifyItemChanged(selectedPos)
                    }
                    // The handler gets no position; it must read the selected property to learn
                    // what changed.
                    mClickHandler.onMoodClick()
                }
            })
            itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    mClickHandler.onMoodClick()

                    // A long click only acts in single mode: it switches to multiple mode and
                    // keeps the pressed row as the sole selection, returning true to consume the
                    // event; in multiple mode it returns false.
                    if (!isMultipleSelection) {
                        isMultipleSelection = true
                        notifyDataSetChanged()
                        val clickedPosition = layoutPosition
                        notifyItemChanged(selectedPos)
                        positions.clear()
                        positions[clickedPosition] = true
                        notifyItemChanged(clickedPosition)
                        return true
                    }
                    return false
                }
            })
        }
    }

    /**
     * Moods are returned in the HashMap's key order, not in list order.
     */
    val selected: List<Mood>
        get() {
            val moods = ArrayList<Mood>()
            for (key in positions.keys) {
                val mood = mAllMoods[key]
                moods.add(mood)
            }
            return moods
        }

    /**
     * Marks a row as selected and sets it as the single-choice row, keeping any keys already in
     * the map.
     */
    fun setSelected(position: Int) {
        selectedPos = position
        positions[position] = true
        notifyItemChanged(selectedPos)
    }

    /**
     * Changing the mode leaves the current selection as it is and refreshes every row so the
     * matching layout is used.
     */
    fun setMultipleChoice(isMultiple: Boolean) {
        isMultipleSelection = isMultiple
        notifyDataSetChanged()
    }

    companion object {
        private const val SINGLE_CHOICE = 1
        private const val MULTIPLE_CHOICE = 2
    }

    interface MoodOnClickHandler {
        fun onMoodClick()
    }
}
