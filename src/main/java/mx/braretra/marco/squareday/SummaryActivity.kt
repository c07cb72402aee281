/*
 * Builds a yearly mood summary screen. onCreate reads the displayed year from preferences and gets
 * a DatabaseManager, then setInfo runs in a lifecycle coroutine that loads that year's moods,
 * ratings, incidence counts and pixels and fills each card in order. Month and weekday data are
 * gathered into PeriodSummary lists, which feed both horizontal RecyclerViews and bar charts. The
 * entries card wires up a filter spinner and an export button; export writes the adapter's current
 * entries to a CSV file in app-specific documents storage and offers it through a share chooser.
 * The only shared state is year and dbManager, and onCreate sets both before setInfo reads them.
 */
package mx.braretra.marco.squareday

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import kotlinx.coroutines.launch
import mx.braretra.marco.squareday.R
import mx.braretra.marco.squareday.data.adapter.ColorsDescAdapter
import mx.braretra.marco.squareday.data.adapter.EntriesAdapter
import mx.braretra.marco.squareday.data.adapter.MonthsAdapter
import mx.braretra.marco.squareday.data.adapter.PicturesAdapter
import mx.braretra.marco.squareday.data.db.DatabaseManager
import mx.braretra.marco.squareday.data.model.Mood
import mx.braretra.marco.squareday.data.model.MoodWithIncidence
import mx.braretra.marco.squareday.data.model.PeriodSummary
import mx.braretra.marco.squareday.data.model.Pixel
import mx.braretra.marco.squareday.utils.DateUtils
import mx.braretra.marco.squareday.utils.PreferencesUtil
import java.io.File
import java.io.FileWriter
import java.util.Calendar

class SummaryActivity : AppCompatActivity() {

    /**
     * Stays 0 until onCreate reads it from preferences; every query and the toolbar title use it.
     */
    internal var year: Int = 0
    /**
     * Nullable, so every query below goes through ?. with a fallback of an empty list or 0f; a
     * null manager gives empty cards instead of a crash.
     */
    internal var dbManager: DatabaseManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_summary)
        // The year must be read before initializeViews, because the toolbar title is formatted
        // with it.
        year = PreferencesUtil.getDisplayedYear(this)
        dbManager = DatabaseManager.getInstance(this@SummaryActivity)
        initializeViews()
        setInfo()
    }

    private fun initializeViews() {
        val toolbar = findViewById<Toolbar>(R.id.summaryToolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.summary_title, year)
    }

    private fun setInfo() {
        // The coroutine is tied to the activity lifecycle. The suspend queries run in sequence,
        // and the progress bar is shown before the first one and hidden after the last card is
        // filled.
        lifecycleScope.launch {
            findViewById<ProgressBar>(R.id.summaryProgress).visibility = View.VISIBLE
            // This one year-wide mood list is handed to every month and weekday PeriodSummary, so
            // all of them carry the same full set of moods.
            val yearMoods: List<Mood> = dbManager?.queryAllMoods(year) ?: emptyList()
            // Unlike the lists, this value has no fallback and stays null when dbManager is null.
            val avgRatingWholeYear: Float? = dbManager?.getAvgRating(year)
            val moodsWithIncidence: List<MoodWithIncidence> = dbManager?.getMoodsWithIncidence(year) ?: emptyList()
            val moreFrequentWholeYear: List<Mood> = dbManager?.getMoreFrequentMoods(year) ?: emptyList()
            val lessFrequentWholeYear: List<Mood> = dbManager?.getLessFrequentMoods(year) ?: emptyList()
            val neverUsedWholeYear: List<Mood> = dbManager?.getNeverUsedMoods(year) ?: emptyList()

            setAllYearCardInfo(yearMoods, avgRatingWholeYear, moodsWithIncidence,
                    moreFrequentWholeYear, lessFrequentWholeYear, neverUsedWholeYear)

            val monthsSummary: List<PeriodSummary> = getMonthsSummary(yearMoods)

            setByMonthCardInfo(monthsSummary)

            setMonthRatingCardInfo(monthsSummary)

            // Passing null for the month selects the whole-year overloads inside
            // getDaysOfWeekSummary.
            val daysSummary: List<PeriodSummary> = getDaysOfWeekSummary(null, yearMoods)

            setDayRatingCardInfo(daysSummary, yearMoods)

            val entries: List<Pixel> = dbManager?.queryAllPixels(year) ?: emptyList()

            setYourEntriesCardInfo(entries)

            val yourPictures: List<Pixel> = dbManager?.getPixelsWithPicture(year) ?: emptyList()

            setYourPicturesCardInfo(yourPictures)
            findViewById<ProgressBar>(R.id.summaryProgress).visibility = View.GONE
        }
    }

    private fun setAllYearCardInfo(moods: List<Mood>, avgRating: Float?, moodsWithIncidence: List<MoodWithIncidence>,
            moreRecurrent: List<Mood>, lessRecurrent: List<Mood>, notRecorded: List<Mood>) {

        // avgRating is fed straight into the summary_year_average format string.
        findViewById<TextView>(R.id.summaryWholeYearRating)?.text =
                getString(R.string.summary_year_average, avgRating)

        val moodsLabelsAdapter = ColorsDescAdapter(this, moods)
        (findViewById<RecyclerView>(R.id.summaryYearMoodsLabels)).apply  {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@SummaryActivity)
            adapter = moodsLabelsAdapter
        }

        /** Pie Chart **/
        val pieEntries = ArrayList<PieEntry>(moodsWithIncidence.size)
        val pieColors = ArrayList<Int>(moodsWithIncidence.size)
        // Each mood becomes one slice weighted by timesPerYear. Entries and colours are added in
        // the same order, so slice i gets colour i. Color.parseColor throws
        // IllegalArgumentException if hexColor is not a valid colour string.
        moodsWithIncidence.forEach {
            pieEntries.add(PieEntry(it.timesPerYear.toFloat()))
            pieColors.add(Color.parseColor(it.mood.hexColor))
        }

        val dataSet = PieDataSet(pieEntries, "Year")
        dataSet.colors = pieColors
        // AllYearPieLabelFormatter decides how each slice value is drawn.
        dataSet.valueFormatter = AllYearPieLabelFormatter()
        dataSet.valueTextColor = ContextCompat.getColor(this, R.color.white)
        dataSet.valueTextSize = 12f
        dataSet.sliceSpace = 1f

        val pieData = PieData(dataSet)

        findViewById<PieChart>(R.id.summaryYearMoods).apply {
            data = pieData
            description?.text = getString(R.string.pie_chart_year_description)
            legend?.isEnabled = false
            holeRadius = 20f
            transparentCircleRadius = 25f
            animateY(1000)
        }

        // The never-used row and its label are only made visible when there is at least one such
        // mood; otherwise they keep the visibility set in the layout.
        if (notRecorded.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.summaryNeverUsed).visibility = View.VISIBLE
            findViewById<TextView>(R.id.neverUsedLabel).visibility = View.VISIBLE
        }

        // Frequent moods are drawn as larger squares (30dp) than infrequent or never-used ones
        // (15dp).
        addColors(moreRecurrent, 30f, findViewById(R.id.summaryMoreRecurrent))
        addColors(lessRecurrent, 15f, findViewById(R.id.summaryLessRecurrent))
        addColors(notRecorded, 15f, findViewById(R.id.summaryNeverUsed))
    }

    /**
     * For each mood, appends a coloured CardView square sizeDp wide with an 8dp right margin.
     * Views are only added, never cleared, so calling this twice on the same container duplicates
     * the squares. Example: at display density 2.0, 15dp becomes 30px, 30dp becomes 60px and the
     * margin is 16px; toInt truncates any fraction.
     */
    private fun addColors(moods: List<Mood>, sizeDp: Float, container: LinearLayout?) {
        moods.forEach {
            val cardView = CardView(this)
            cardView.setCardBackgroundColor(Color.parseColor(it.hexColor))

            val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp,
                    resources.displayMetrics).toInt()
            val layoutParams = LinearLayout.LayoutParams(px, px)
            cardView.layoutParams = layoutParams

            val pxMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f,
                    resources.displayMetrics).toInt()
            (cardView.layoutParams as ViewGroup.MarginLayoutParams)
                    .setMargins(0, 0, pxMargin, 0)
            // The margins are changed after the params were assigned, so a layout pass is
            // requested to apply them.
            cardView.requestLayout()

            // If the container is null, the square is built and then dropped without an error.
            container?.addView(cardView)
        }
    }

    private fun setByMonthCardInfo(months: List<PeriodSummary>) {
        val monthsAdapter = MonthsAdapter(this, months)
        (findViewById<RecyclerView>(R.id.summaryMonths)).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@SummaryActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = monthsAdapter
        }
    }

    /**
     * Loops over Calendar.JANUARY (0) to Calendar.DECEMBER (11), using the same 0-based index to
     * pick the month's name resource and to pass to the month queries. That is five queries per
     * month, sixty in all, run one after another. Missing values fall back to 0f or an empty list.
     */
    suspend fun getMonthsSummary(moods: List<Mood>): MutableList<PeriodSummary> {
        val summary: MutableList<PeriodSummary> = ArrayList()
        val monthNames: IntArray = intArrayOf(R.string.summary_month_january, R.string.summary_month_february,
                R.string.summary_month_march, R.string.summary_month_april, R.string.summary_month_may,
                R.string.summary_month_june, R.string.summary_month_july, R.string.summary_month_august,
                R.string.summary_month_september, R.string.summary_month_october, R.string.summary_month_november,
                R.string.summary_month_december)

        for (month in Calendar.JANUARY..Calendar.DECEMBER) {
            // Indexing works only because Calendar month constants start at 0 and follow the order
            // of monthNames.
            val monthName: String = getString(monthNames[month])
            val avgRatingMonth = dbManager?.getAvgRatingForMonth(month, year) ?: 0f
            val moodsIncidence = dbManager?.getMoodsWithIncidenceByMonth(month, year) ?: emptyList()
            val moreRecurrent = dbManager?.getMoreFrequentMoodsByMonth(month, year) ?: emptyList()
            val lessRecurrent = dbManager?.getLessFrequentMoodsByMonth(month, year) ?: emptyList()
            val neverUsed = dbManager?.getNeverUsedMoodsByMonth(month, year) ?: emptyList()
            summary.add(PeriodSummary(monthName, avgRatingMonth, moods, moodsIncidence,
                    moreRecurrent, lessRecurrent, neverUsed))
        }

        return summary
    }

    /**
     * Builds seven PeriodSummary items, Monday first. The array index picks the name, while the
     * Calendar constant is what the queries receive. For example, index 6 maps to Calendar.SUNDAY
     * (value 1) and to the summary_day_sunday string. A null month selects year-only queries; a
     * non-null month adds it to each query.
     */
    suspend fun getDaysOfWeekSummary(month: Int?, moods: List<Mood>): MutableList<PeriodSummary> {
        val summary: MutableList<PeriodSummary> = ArrayList()
        val days: IntArray = intArrayOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY)
        val dayNames: IntArray = intArrayOf(R.string.summary_day_monday, R.string.summary_day_tuesday,
                R.string.summary_day_wednesday, R.string.summary_day_thursday,
                R.string.summary_day_friday, R.string.summary_day_saturday,
                R.string.summary_day_sunday)

        for (day in days.indices) {
            val dayNumber: Int = days[day]
            val dayName: String = getString(dayNames[day])
            // Each branch has its own elvis fallback, so a null manager gives 0f or an empty list
            // whichever overload is chosen.
            val avgRatingDay = if(month == null) dbManager?.getAvgRatingForDay(dayNumber, year) ?: 0f
                else dbManager?.getAvgRatingForDay(dayNumber, month, year) ?: 0f
            val moodsIncidence = if(month == null) dbManager?.getMoodsWithIncidenceByDay(dayNumber, year) ?: emptyList()
                else dbManager?.getMoodsWithIncidenceByDay(dayNumber, month, year) ?: emptyList()
            val moreRecurrent = if(month == null) dbManager?.getMoreFrequentMoodsByDay(dayNumber, year) ?: emptyList()
                else dbManager?.getMoreFrequentMoodsByDay(dayNumber, month, year) ?: emptyList()
            val lessRecurrent = if(month == null) dbManager?.getLessFrequentMoodsByDay(dayNumber, year) ?: emptyList()
                else dbManager?.getLessFrequentMoodsByDay(dayNumber, month, year) ?: emptyList()
            val neverUsed = if(month == null) dbManager?.getNeverUsedMoodsByDay(dayNumber, year) ?: emptyList()
                else dbManager?.getNeverUsedMoodsByDay(dayNumber, month, year) ?: emptyList()
            summary.add(PeriodSummary(dayName, avgRatingDay, moods, moodsIncidence, moreRecurrent, lessRecurrent, neverUsed))
        }
        return summary
    }

    /**
     * Bar x positions are pre-incremented, so months sit at 1 through 12 rather than 0 through 11;
     * for example, the third summary, March, is drawn at x = 3. MonthAxisFormatter receives the
     * chart data and this same list for labelling those positions.
     */
    private fun setMonthRatingCardInfo(months: List<PeriodSummary>) {
        val barEntries = ArrayList<BarEntry>(months.size)
        var x = 0
        months.forEach {
            barEntries.add(BarEntry((++x).toFloat(), it.avgRating))
        }

        val barDataSet = BarDataSet(barEntries, "Month rating").apply {
            valueFormatter = MonthBarLabelFormatter()
        }

        val barData = BarData(barDataSet)

        val barChart = findViewById<BarChart>(R.id.summaryMonthChartRatings)
        barChart.data = barData
        barChart.setFitBars(true)
        barChart.description?.isEnabled = false
        barChart.legend?.isEnabled = false
        barChart.axisRight.isEnabled = false
        barChart.axisLeft.setDrawGridLines(false)
        // Pinning the axis minimum at zero keeps bars from starting at the lowest average.
        barChart.axisLeft.axisMinimum = 0f
        barChart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        barChart.xAxis.granularity = 1f
        barChart.xAxis.setDrawGridLines(false)
        barChart.xAxis.valueFormatter = MonthAxisFormatter(barData, months)
        // The bottom offset is the largest because the x labels are rotated to vertical just below
        // and need the room.
        barChart.setViewPortOffsets(40f, 15f, 30f, 120f)
        barChart.xAxis.labelRotationAngle = -90f
        barChart.animateY(1000)
    }

    /**
     * The weekday list reuses MonthsAdapter, since days and months share the PeriodSummary shape.
     * The spinner listener receives the whole-year daysSummary and the mood list.
     */
    private fun setDayRatingCardInfo(daysSummary: List<PeriodSummary>, moods: List<Mood>) {
        val daysAdapter = MonthsAdapter(this, daysSummary)
        (findViewById<RecyclerView>(R.id.summaryDays)).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@SummaryActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = daysAdapter
        }

        setDaysBarChartInfo(daysSummary)

        findViewById<Spinner>(R.id.summaryDayChartSpinner).apply {
            onItemSelectedListener = DayRatingItemListener(this@SummaryActivity, daysSummary, moods)
        }
    }

    /**
     * Not private, and it rebuilds the weekday chart from any list given. Positions again run from
     * 1 to 7 in Monday-first order, with the same axis styling as the month chart.
     */
    fun setDaysBarChartInfo(days: List<PeriodSummary>) {
        val barEntries = ArrayList<BarEntry>(days.size)
        var x = 0
        days.forEach {
            barEntries.add(BarEntry((++x).toFloat(), it.avgRating))
        }

        val barDataSet = BarDataSet(barEntries, "Days rating").apply {
            valueFormatter = DaysBarLabelFormatter()
        }

        val barData = BarData(barDataSet)

        val barChart = findViewById<BarChart>(R.id.summaryDaysChartRatings)
        barChart.data = barData
        barChart.setFitBars(true)
        barChart.description?.isEnabled = false
        barChart.legend?.isEnabled = false
        barChart.axisRight.isEnabled = false
        barChart.axisLeft.setDrawGridLines(false)
        barChart.axisLeft.axisMinimum = 0f
        barChart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        barChart.xAxis.granularity = 1f
        barChart.xAxis.setDrawGridLines(false)
        barChart.xAxis.valueFormatter = DaysAxisFormatter(barData, days)
        barChart.setViewPortOffsets(40f, 15f, 30f, 120f)
        barChart.xAxis.labelRotationAngle = -90f
        barChart.animateY(1000)
    }

    /**
     * The export button reads adapter.entries when it is clicked, not the original data, so it
     * exports whatever the adapter holds at that moment.
     */
    private fun setYourEntriesCardInfo(data: List<Pixel>) {
        val adapter = EntriesAdapter(this@SummaryActivity, data)
        (findViewById<RecyclerView>(R.id.summaryEntries)).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@SummaryActivity)
            this.adapter = adapter
        }

        findViewById<Spinner>(R.id.summaryEntriesFilterSpinner).apply {
            // EntriesItemListener is given the adapter itself, not just the list.
            onItemSelectedListener = EntriesItemListener(this@SummaryActivity, adapter)
        }

        findViewById<Button>(R.id.summaryEntriesExportButton).apply {
            setOnClickListener {
                attemptExport(adapter.entries)
            }
        }
    }

    private fun attemptExport(entries: List<Pixel>) {
        // The file name is fixed, and FileWriter truncates an existing file, so each export
        // overwrites the previous data.csv.
        val outputFile = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/data.csv")
        // Any failure while writing or sharing is only logged as a warning, and no chooser is
        // shown.
        try {
            val fileWriter = FileWriter(outputFile)
            // The header row has three columns: date, moods and note, taken from string resources.
            fileWriter.append(getString(R.string.csv_header_date))
            fileWriter.append(",")
            fileWriter.append(getString(R.string.csv_header_moods))
            fileWriter.append(",")
            fileWriter.append(getString(R.string.csv_header_note))
            fileWriter.append("\n")
            entries.forEach {
                // Dates use the display_date pattern, are capitalised by DateUtils, and are quoted
                // because the formatted text may contain commas.
                var date: String = DateFormat.format(getString(R.string.display_date), it.timeInMillis).toString()
                date = DateUtils.getDateCapitalized(date)
                date = "\"$date\""

                var moodsString = ""
                // At most two mood names are written. With three or more moods, only the first two
                // go into the two-mood template; with one mood, its name is used alone. With none,
                // the field is an empty quoted string.
                if(it.moods.isNotEmpty()) {
                    moodsString = if(it.moods.size >= 2) getString(R.string.pixel_detail_title_2_moods, it.moods[0].name, it.moods[1].name)
                    else it.moods[0].name
                }
                // Quotes inside mood names are doubled as in the note.
                moodsString = "\"${moodsString.replace("\"", "\"\"")}\""

                // Quotes inside the note are doubled so the CSV field stays intact
                val note = "\"${(if(TextUtils.isEmpty(it.note)) getString(R.string.no_description_provided) else it.note.toString()).replace("\"", "\"\"")}\""

                // Fields are written in header order and separated by commas, one row per entry.
                fileWriter.append(date)
                fileWriter.append(",")
                fileWriter.append(moodsString)
                fileWriter.append(",")
                fileWriter.append(note)
                fileWriter.append("\n")
            }
            // The writer is closed before sharing so the content is flushed before another app
            // reads the file.
            fileWriter.close()
            shareIt(outputFile)
        }catch (e: Exception) {
            Log.w(TAG, "Error creating csv file", e)
        }
    }

    /**
     * The authority string has to match the FileProvider declared for this app, or getUriForFile
     * throws. The read-grant flag lets the receiving app open the content URI.
     */
    private fun shareIt(targetFile: File) {
        val uri = FileProvider.getUriForFile(this, "mx.braretra.marco.squareday.provider", targetFile)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/csv"
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.csv_export_subject))
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.csv_export_body))
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        startActivity(Intent.createChooser(intent, getString(R.string.csv_export_chooser)))
    }

    private fun setYourPicturesCardInfo(pictures: List<Pixel>) {
        // The adapter is attached inside a separate lifecycle coroutine, so it runs after the
        // current setInfo coroutine yields.
        lifecycleScope.launch {
            val adapter = PicturesAdapter(this@SummaryActivity, pictures)
            (findViewById<RecyclerView>(R.id.summaryPictures)).apply {
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(this@SummaryActivity, LinearLayoutManager.HORIZONTAL, false)
                this.adapter = adapter
            }
        }
    }

    companion object {
        /**
         * Tag used for the warning logged when CSV export fails.
         */
        private const val TAG = "SummaryActivity"
    }
}
