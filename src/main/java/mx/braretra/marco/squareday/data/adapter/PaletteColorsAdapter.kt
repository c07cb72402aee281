/*
 * Shows palette entries as rows, each with a label and four colored cards, and reports the code
 * string of whichever card the user taps. Each row is inflated once in onCreateViewHolder, and its
 * holder attaches the click listeners at that point. Binding then fills the label and card colors
 * from mAllColors at the row's position. Because the listeners read mAllColors only when tapped,
 * swapData changes both what is drawn and what clicks report.
 */
package mx.braretra.marco.squareday.data.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import mx.braretra.marco.squareday.R
import mx.braretra.marco.squareday.data.model.PaletteColor

/**
 * Adapter designed to manage the UI of the palette fragment
 */
class PaletteColorsAdapter(private val mContext: Context,
                           private var mAllColors: List<PaletteColor>,
                           private val mClickHandler: ColorOnClickHandler)
    : RecyclerView.Adapter<PaletteColorsAdapter.ColorViewHolder>() {

    /**
     * Interface to define click handlers to be used in the ViewHolder
     */
    interface ColorOnClickHandler {
        /**
         * Receives the same code string that was parsed to color the tapped card.
         */
        fun onColorClick(colorCode: String)
    }

    /**
     * Recycler view views cache
     */
    inner class ColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Inner so the listeners below can reach mAllColors and mClickHandler.
         */
        var label = itemView.findViewById<TextView>(R.id.paletteColorLabel)
        var code300 = itemView.findViewById<CardView>(R.id.paletteColor300)
        var code500 = itemView.findViewById<CardView>(R.id.paletteColor500)
        var code700 = itemView.findViewById<CardView>(R.id.paletteColor700)
        var code900 = itemView.findViewById<CardView>(R.id.paletteColor900)

        init {
            // Listeners are attached once per holder rather than on every bind, and layoutPosition
            // finds the row when tapped, so a recycled holder reports the entry it shows now.
            code300?.setOnClickListener { mClickHandler.onColorClick(mAllColors[layoutPosition].code300) }
            code500?.setOnClickListener { mClickHandler.onColorClick(mAllColors[layoutPosition].code500) }
            code700?.setOnClickListener { mClickHandler.onColorClick(mAllColors[layoutPosition].code700) }
            code900?.setOnClickListener { mClickHandler.onColorClick(mAllColors[layoutPosition].code900) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val view = LayoutInflater.from(mContext)
                .inflate(R.layout.item_colors_palette,
                        parent,
                        false)
        return ColorViewHolder(view)
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        val colorSet = mAllColors[position]
        holder.label?.text = colorSet.label

        // Color.parseColor throws IllegalArgumentException on an unparseable code, so every code
        // must be a valid color string or binding crashes.
        val c300 = Color.parseColor(colorSet.code300)
        holder.code300?.setCardBackgroundColor(c300)

        val c500 = Color.parseColor(colorSet.code500)
        holder.code500?.setCardBackgroundColor(c500)

        val c700 = Color.parseColor(colorSet.code700)
        holder.code700?.setCardBackgroundColor(c700)

        val c900 = Color.parseColor(colorSet.code900)
        holder.code900?.setCardBackgroundColor(c900)
    }

    override fun getItemCount(): Int {
        return mAllColors.size
    }

    /**
     * Updates the data that this RecyclerView.Adapter displays
     */
    fun swapData(colors: List<PaletteColor>) {
        mAllColors = colors
        // Redraws every row, with no diff of old and new lists.
        notifyDataSetChanged()
    }
}
