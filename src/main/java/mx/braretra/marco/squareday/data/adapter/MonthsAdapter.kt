/*
 * Turns a list of period summaries into cards, each with a name, a formatted average rating, a
 * nested list of mood labels, a pie chart of mood incidence and three rows of small coloured
 * squares. onBindViewHolder reads one PeriodSummary by position and pushes its data into the views
 * cached by MonthsViewHolder, and it calls setupChart to build the chart data. The adapter keeps
 * no state beyond the context and the list it was given, so every bind rebuilds the card's content
 * from the summary alone.
 */
package mx.braretra.marco.squareday.data.adapter

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import mx.braretra.marco.squareday.R
import mx.braretra.marco.squareday.data.model.MoodWithIncidence
import mx.braretra.marco.squareday.data.model.PeriodSummary

/**
 * The periods list is only read: its size is the item count and each position indexes straight
 * into it, so the list must not change without the RecyclerView being notified.
 */
class MonthsAdapter(
        private val context: Context,
        private val periods: List<PeriodSummary>
) : RecyclerView.Adapter<MonthsAdapter.MonthsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonthsViewHolder {
        // attachToRoot is false because the RecyclerView attaches the item view itself; passing
        // parent still lets the layout's own layout params apply.
        val view = LayoutInflater.from(context).inflate(R.layout.item_summary_month, parent, false)
        return MonthsViewHolder(view)
    }

    override fun onBindViewHolder(holder: MonthsViewHolder, position: Int) {
        val summary = periods[position]

        holder.monthName?.text = summary.name
        // The string resource is formatted with avgRating as its argument, so the resource must
        // have a matching placeholder.
        holder.monthRating?.text = context.getString(R.string.summary_year_average, summary.avgRating)

        // A new ColorsDescAdapter and layout manager are set on every bind, so a recycled card
        // never keeps the previous period's labels.
        val labelsAdapter = ColorsDescAdapter(context, summary.moods)
        holder.monthLabels?.setHasFixedSize(true)
        holder.monthLabels?.layoutManager = LinearLayoutManager(context)
        holder.monthLabels?.adapter = labelsAdapter


        // Pie data is rebuilt from this summary each time, so slices from an earlier bind never
        // carry over.
        val data = setupChart(summary.moodsWithIncidence)

        holder.pieChart?.data = data
        holder.pieChart?.description?.text = context.getString(R.string.pie_chart_year_description)
        holder.pieChart?.legend?.isEnabled = false
        // Hole and transparent-circle radii are percentages of the chart radius, so the faded ring
        // is 5 points wider than the hole.
        holder.pieChart?.holeRadius = 20F
        holder.pieChart?.transparentCircleRadius = 25F
        // The chart animates its Y axis over 1000 ms, and this replays whenever a card is bound,
        // including on scroll-back.
        holder.pieChart?.animateY(1000)

        // Recycled holders keep the squares added by their last bind; clearing first stops squares
        // from piling up across periods.
        holder.monthMoreFrequents?.removeAllViews()
        summary.moreFrequents.forEach { moodMore ->
            val view = CardView(context)
            // Color.parseColor throws IllegalArgumentException if hexColor is not a colour string
            // it accepts, which would fail the whole bind.
            view.setCardBackgroundColor(Color.parseColor(moodMore.hexColor))
            // Width and height are 15dp turned into pixels: at a density of 2.0 that gives 30 px,
            // and toInt() truncates any fraction.
            view.layoutParams = LinearLayout.LayoutParams(
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15F, context.resources.displayMetrics).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15F, context.resources.displayMetrics).toInt()
            )
            (view.layoutParams as ViewGroup.MarginLayoutParams).setMargins(
                    0, 0,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8F, context.resources.displayMetrics).toInt(),
                    0
            )
            view.requestLayout()
            holder.monthMoreFrequents?.addView(view)
        }


        holder.monthLessFrequents?.removeAllViews()
        summary.lessFrequents.forEach { moodLess ->
            val view = CardView(context)
            view.setCardBackgroundColor(Color.parseColor(moodLess.hexColor))
            view.layoutParams = LinearLayout.LayoutParams(
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15F, context.resources.displayMetrics).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15F, context.resources.displayMetrics).toInt()
            )
            (view.layoutParams as ViewGroup.MarginLayoutParams).setMargins(
                    0, 0,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8F, context.resources.displayMetrics).toInt(),
                    0
            )
            view.requestLayout()
            holder.monthLessFrequents?.addView(view)
        }


        // The never-used row and its label are shown or hidden together, so an empty list leaves
        // no orphan heading.
        if (summary.neverUsed.isNotEmpty()) {
            holder.monthNeverUsed?.visibility = View.VISIBLE
            holder.monthNeverUsedLabel?.visibility = View.VISIBLE
        } else {
            holder.monthNeverUsed?.visibility = View.GONE
            holder.monthNeverUsedLabel?.visibility = View.GONE
        }
        holder.monthNeverUsed?.removeAllViews()
        summary.neverUsed.forEach { moodNeverUsed ->
            val view = CardView(context)
            view.setCardBackgroundColor(Color.parseColor(moodNeverUsed.hexColor))
            view.layoutParams = LinearLayout.LayoutParams(
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15F, context.resources.displayMetrics).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15F, context.resources.displayMetrics).toInt()
            )
            (view.layoutParams as ViewGroup.MarginLayoutParams).setMargins(
                    0, 0,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8F, context.resources.displayMetrics).toInt(),
                    0
            )
            view.requestLayout()
            holder.monthNeverUsed?.addView(view)
        }

    }

    /**
     * Each incidence becomes one slice whose value is timesPerYear and whose colour comes from the
     * same mood; both lists are filled in the same loop, so slice i always gets colour i.
     */
    private fun setupChart(moodsWithIncidence: List<MoodWithIncidence>): PieData {
        val pieEntries: MutableList<PieEntry> = ArrayList(moodsWithIncidence.size)
        val pieColors: MutableList<Int> = ArrayList(moodsWithIncidence.size)
        moodsWithIncidence.forEach {
            pieEntries.add(PieEntry(it.timesPerYear.toFloat()))
            pieColors.add(Color.parseColor(it.mood.hexColor))
        }

        val dataSet = PieDataSet(pieEntries, "Period")
        dataSet.colors = pieColors
        // Slice labels show the value truncated to an integer, so 3.0 is drawn as "3" and a
        // fractional 2.7 as "2".
        dataSet.valueFormatter = object : ValueFormatter() {
            override fun getPieLabel(value: Float, pieEntry: PieEntry?): String {
                return value.toInt().toString()
            }
        }
        dataSet.valueTextColor = ContextCompat.getColor(context, R.color.white)
        dataSet.valueTextSize = 12F
        dataSet.sliceSpace = 1F
        return PieData(dataSet)
    }


    override fun getItemCount(): Int {
        return periods.size
    }

    /**
     * Views are looked up once per holder and typed as nullable, so a view missing from the layout
     * is skipped by the safe calls rather than crashing.
     */
    inner class MonthsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var monthName: TextView? = itemView.findViewById(R.id.summaryMonthName)
        var monthRating: TextView? = itemView.findViewById(R.id.summaryMonthRating)
        var monthLabels: RecyclerView? = itemView.findViewById(R.id.summaryMonthLabels)
        var monthMoreFrequents: LinearLayout? = itemView.findViewById(R.id.summaryMonthMoreRecurrent)
        var monthLessFrequents: LinearLayout? = itemView.findViewById(R.id.summaryMonthLessRecurrent)
        var monthNeverUsedLabel: TextView? = itemView.findViewById(R.id.neverUsedLabel)
        var monthNeverUsed: LinearLayout? = itemView.findViewById(R.id.summaryMonthNeverUsed)
        var pieChart: PieChart? = itemView.findViewById(R.id.summaryMonthMoods)
    }


}
