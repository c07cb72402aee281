/*
 * Shows a list of selectable icons, each with its description and a drawable resolved by name, and
 * reports taps to an IconOnClickHandler. A single selected position is kept in selectedPos. A tap
 * in IconsViewHolder moves that position and notifies the old and new rows so they redraw.
 * onBindViewHolder marks the matching row as selected, and getSelected returns the icon at that
 * position. swapData replaces the list and realigns the selection.
 */
package mx.braretra.marco.squareday.data.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import mx.braretra.marco.squareday.BuildConfig
import mx.braretra.marco.squareday.R
import mx.braretra.marco.squareday.data.model.Icon

class IconsAdapter(private val context: Context?,
                   private var icons: List<Icon>,
                   private val mClickHandler: IconOnClickHandler) : RecyclerView.Adapter<IconsAdapter.IconsViewHolder>() {

    /**
     * Receives the tapped icon after the selection has already moved to it and both affected rows
     * have been asked to redraw.
     */
    interface IconOnClickHandler {
        fun onIconClick(icon: Icon?)
    }

    private var selectedPos: Int = -1 // Used to mark the item selected

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconsViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.icon_item, parent, false)
        return IconsViewHolder(view)
    }

    override fun onBindViewHolder(holder: IconsViewHolder, position: Int) {

        // The selection is reapplied on every bind so that a recycled row never keeps a highlight
        // from its previous position.
        holder.itemView.isSelected = selectedPos == position

        val iconDesc = icons[position].description
        val iconName = icons[position].iconName

        holder.iconDescription?.text = iconDesc

        // The result is null only when context or its resources are null; a name with no matching
        // drawable yields 0.
        val id: Int? = context?.resources?.getIdentifier(
            iconName, "drawable", BuildConfig.APPLICATION_ID)

        if (context != null && id != null) {
            holder.icon?.setImageDrawable(ContextCompat.getDrawable(context, id))
        }
    }

    override fun getItemCount(): Int {
        return icons.size
    }

    fun swapData(newData: List<Icon>) {
        // The selection follows the chosen icon into the new list, or is cleared when it is not there.
        selectedPos = newData.indexOf(getSelected())
        icons = newData
        notifyDataSetChanged()
    }

    inner class IconsViewHolder(itemView: View): RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        var iconDescription: TextView? = itemView.findViewById(R.id.chooseIconItem)
        var icon: ImageView? = itemView.findViewById(R.id.chooseIconImage)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {

            // The old row is redrawn first so it drops its highlight, then the newly tapped row so
            // it gains one.
            notifyItemChanged(selectedPos)
            selectedPos = layoutPosition
            notifyItemChanged(selectedPos)

            val position: Int = adapterPosition
            val selectedIcon: Icon = icons[position]

            mClickHandler.onIconClick(selectedIcon)
        }
    }

    /**
     * Returns null while no icon has been tapped.
     */
    fun getSelected(): Icon? {
        return if (selectedPos == -1) {
            null
        } else {
            // swapData moves selectedPos with the chosen icon, so it always indexes the shown list.
            icons[selectedPos]
        }
    }
}
