/*
 * Lets the user create or edit one mood for the displayed year: a name, a numeric rating and a
 * color. The color can be picked with red, green and blue seek bars, a hex text field, six
 * similar-color swatches, five preset cards, palette colors or the previous year's moods. Most
 * color sources go through updateSeekBars. Its progress changes reach setColor through
 * onProgressChanged, which repaints the preview, rewrites the hex field and recomputes the
 * swatches. Saving checks the name and hex, then updates or inserts through DatabaseManager inside
 * lifecycleScope and finishes; deleting asks for confirmation first.
 */
package mx.braretra.marco.squareday

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText

import java.util.Locale

import kotlinx.coroutines.launch

import mx.braretra.marco.squareday.data.adapter.PaletteColorsAdapter
import mx.braretra.marco.squareday.data.adapter.PreviousColorsAdapter
import mx.braretra.marco.squareday.data.db.DatabaseManager
import mx.braretra.marco.squareday.data.model.Mood
import mx.braretra.marco.squareday.utils.ColorUtils
import mx.braretra.marco.squareday.utils.PreferencesUtil

/**
 * Listens to its own seek bars and handles clicks from both adapters, so every color input lands
 * in this one instance.
 */
class MoodDetailActivity : AppCompatActivity(), SeekBar.OnSeekBarChangeListener,
    PreviousColorsAdapter.ColorOnClickHandler, PaletteColorsAdapter.ColorOnClickHandler {

    /**
     * Set from preferences in onCreate and passed to every database call; the previous-year list
     * uses this value minus one.
     */
    private var year: Int = 0
    /**
     * Read from the MOOD_EXTRA intent extra. Null means a new mood, which hides the delete button
     * and makes save insert instead of update.
     */
    private var mood: Mood? = null
    /**
     * Replaced by updateSimilarColors on every color change. The swatch click listeners read it
     * when clicked, so a click uses the current set rather than the one from setup.
     */
    private lateinit var similarColors:Array<String>
    private var dbManager: DatabaseManager? = null
    private lateinit var paletteColorsAdapter: PaletteColorsAdapter
    private lateinit var previousYearColorsAdapter: PreviousColorsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mood_detail)
        // year and dbManager are set before initializeViews, because the coroutines it launches
        // read both.
        year = PreferencesUtil.getDisplayedYear(this)
        dbManager = DatabaseManager.getInstance(this)
        initializeViews()
    }

    private fun initializeViews() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mood = intent.getParcelableExtra(MOOD_EXTRA)
        if (mood != null) {
            val color = Color.parseColor(mood!!.hexColor)
            findViewById<CardView>(R.id.moodColor).setCardBackgroundColor(color)
            findViewById<EditText>(R.id.rgbValue).setText(
                mood?.hexColor?.toUpperCase(Locale.getDefault()))
            findViewById<TextInputEditText>(R.id.moodName).setText(mood!!.name)
            findViewById<TextInputEditText>(R.id.moodRating).setText(mood!!.rating.toString())
            // These progress values are set before the seek bar listeners are attached at the end
            // of this method, so setup does not run setColor here.
            findViewById<SeekBar>(R.id.seek_red).progress = Color.red(color)
            findViewById<SeekBar>(R.id.seek_green).progress = Color.green(color)
            findViewById<SeekBar>(R.id.seek_blue).progress = Color.blue(color)
            findViewById<Button>(R.id.moodButtonSave).setText(R.string.button_update_mood)
        } else {
            supportActionBar?.setTitle(R.string.title_new_mood)
            findViewById<CardView>(R.id.moodColor).setCardBackgroundColor(
                ContextCompat.getColor(this, R.color.black))
            findViewById<EditText>(R.id.rgbValue).setText(R.string.predefined_new_color)
            findViewById<SeekBar>(R.id.seek_red).progress = 0
            findViewById<SeekBar>(R.id.seek_green).progress = 0
            findViewById<SeekBar>(R.id.seek_blue).progress = 0
            findViewById<Button>(R.id.moodButtonDelete).visibility = View.GONE
        }
        // A new mood falls back to black, matching the black preview and zeroed seek bars of the
        // else branch.
        updateSimilarColors(mood?.hexColor?:"#000000")

        findViewById<CardView>(R.id.similar1).setOnClickListener { updateSeekBars(similarColors[0]) }
        findViewById<CardView>(R.id.similar2).setOnClickListener { updateSeekBars(similarColors[1]) }
        findViewById<CardView>(R.id.similar3).setOnClickListener { updateSeekBars(similarColors[2]) }
        findViewById<CardView>(R.id.similar4).setOnClickListener { updateSeekBars(similarColors[3]) }
        findViewById<CardView>(R.id.similar5).setOnClickListener { updateSeekBars(similarColors[4]) }
        findViewById<CardView>(R.id.similar6).setOnClickListener { updateSeekBars(similarColors[5]) }

        // Starts with an empty list; the coroutine below fills it once the query returns.
        previousYearColorsAdapter = PreviousColorsAdapter(this, listOf(), this)
        with(findViewById<RecyclerView>(R.id.previousYearColors)) {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@MoodDetailActivity, RecyclerView.HORIZONTAL, false)
            adapter = previousYearColorsAdapter
        }

        // Show the previous year's moods only when that year has a table
        lifecycleScope.launch {
            val previousYear = year - 1
            // Comparing with true treats a null dbManager like a missing table, so the list and
            // its label are hidden.
            if (dbManager?.hasMoodsTable(previousYear) == true) {
                val previousYearMoods = dbManager?.queryAllMoods(previousYear) ?: emptyList()
                previousYearColorsAdapter.swapData(previousYearMoods)
            } else {
                findViewById<RecyclerView>(R.id.previousYearColors).visibility = View.GONE
                findViewById<TextView>(R.id.previousYearColorsLabel).visibility = View.GONE
            }
        }

        paletteColorsAdapter = PaletteColorsAdapter(this, listOf(), this)
        with(findViewById<RecyclerView>(R.id.colorsFromTemplate)) {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@MoodDetailActivity)
            adapter = paletteColorsAdapter
        }
        // Palette colors load asynchronously, and the list stays empty until swapData runs.
        lifecycleScope.launch {
            val colors = ColorUtils.getPaletteColors(this@MoodDetailActivity)
            paletteColorsAdapter.swapData(colors)
        }

        // Guards against re-entering while the seek bars rewrite the hex field
        var hexInputProcessing = false
        findViewById<EditText>(R.id.rgbValue)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Acts only at three or more characters whose text Color.parseColor accepts.
                // Partial input such as "#F" is ignored, and unparseable text leaves the seek bars
                // as they are. While updateSeekBars runs, setColor's setText fires this watcher
                // again, and the flag makes that nested call do nothing.
                if (!hexInputProcessing && s != null && s.length >= 3) {
                    hexInputProcessing = true
                    val hexStringColor = s.toString()
                    var isHexColor = true
                    try {
                        Color.parseColor(hexStringColor)
                    } catch (e: IllegalArgumentException) {
                        isHexColor = false
                    }
                    if (isHexColor) {
                        updateSeekBars(hexStringColor)
                    }
                    hexInputProcessing = false
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        findViewById<Button>(R.id.moodButtonSave).setOnClickListener {
            attemptSaveMood()
        }

        findViewById<Button>(R.id.moodButtonDelete).setOnClickListener {
            attemptDeleteMood()
        }

        // Each preset card sets the color and also a fixed name and rating, from 5 for very good
        // down to 1 for very bad.
        findViewById<CardView>(R.id.colorVeryGood).setOnClickListener {
            updateSeekBars(ColorUtils.getHexColor(this, R.color.predefined_very_good))
            updateValues(getString(R.string.predefined_very_good), 5)
        }
        findViewById<CardView>(R.id.colorGood).setOnClickListener {
            updateSeekBars(ColorUtils.getHexColor(this, R.color.predefined_good))
            updateValues(getString(R.string.predefined_good), 4)
        }
        findViewById<CardView>(R.id.colorRegular).setOnClickListener {
            updateSeekBars(ColorUtils.getHexColor(this, R.color.predefined_regular))
            updateValues(getString(R.string.predefined_regular), 3)
        }
        findViewById<CardView>(R.id.colorBad).setOnClickListener {
            updateSeekBars(ColorUtils.getHexColor(this, R.color.predefined_bad))
            updateValues(getString(R.string.predefined_bad), 2)
        }
        findViewById<CardView>(R.id.colorVeryBad).setOnClickListener {
            updateSeekBars(ColorUtils.getHexColor(this, R.color.predefined_very_bad))
            updateValues(getString(R.string.predefined_very_bad), 1)
        }

        // Attached last so the progress values set earlier in this method do not call setColor
        // during setup.
        findViewById<SeekBar>(R.id.seek_red).setOnSeekBarChangeListener(this)
        findViewById<SeekBar>(R.id.seek_green).setOnSeekBarChangeListener(this)
        findViewById<SeekBar>(R.id.seek_blue).setOnSeekBarChangeListener(this)
    }

    /**
     * Indexes 0 to 5 are read, so the array from getSimilarColors must have at least six entries.
     */
    private fun updateSimilarColors(hex: String) {
        similarColors = ColorUtils.getSimilarColors(hex)
        findViewById<CardView>(R.id.similar1).setCardBackgroundColor(Color.parseColor(similarColors[0]))
        findViewById<CardView>(R.id.similar2).setCardBackgroundColor(Color.parseColor(similarColors[1]))
        findViewById<CardView>(R.id.similar3).setCardBackgroundColor(Color.parseColor(similarColors[2]))
        findViewById<CardView>(R.id.similar4).setCardBackgroundColor(Color.parseColor(similarColors[3]))
        findViewById<CardView>(R.id.similar5).setCardBackgroundColor(Color.parseColor(similarColors[4]))
        findViewById<CardView>(R.id.similar6).setCardBackgroundColor(Color.parseColor(similarColors[5]))
    }

    private fun attemptSaveMood() {
        val name:String = findViewById<TextInputEditText>(R.id.moodName)?.text?.toString() ?: ""
        // A blank or non-numeric rating becomes 0; for example "abc" gives null from toIntOrNull,
        // then 0.
        val rating:Int = findViewById<TextInputEditText>(R.id.moodRating)?.text.toString().toIntOrNull() ?: 0
        val isNewMood = mood == null

        // The name is checked before the color. The first failure shows an error on its field,
        // focuses it and returns without touching the database.
        if (name.isEmpty()) {
            findViewById<TextInputEditText>(R.id.moodName)?.error = getString(R.string.mood_detail_name_error)
            findViewById<TextInputEditText>(R.id.moodName)?.requestFocus()
            return
        }
        // The saved color is the hex field's text as typed, not a value rebuilt from the seek
        // bars.
        val hexStringColor = findViewById<EditText>(R.id.rgbValue)?.text.toString()
        var isHexColor = true
        try {
            Color.parseColor(hexStringColor)
        } catch (e: IllegalArgumentException) {
            isHexColor = false
        }

        if (!isHexColor) {
            findViewById<EditText>(R.id.rgbValue)?.error = getString(R.string.mood_detail_color_error)
            findViewById<EditText>(R.id.rgbValue)?.requestFocus()
            return
        }
        // An update changes the fields of the mood object from the intent before updateMood. Only
        // the update path sets MOOD_CHANGED_CODE; an insert finishes without setting a result.
        lifecycleScope.launch {
            if (!isNewMood) {
                mood?.name = name
                mood?.hexColor = hexStringColor
                mood?.rating = rating
                dbManager?.updateMood(mood, year)
                setResult(MOOD_CHANGED_CODE)
            } else {
                dbManager?.insertMood(name, hexStringColor, rating, year)
            }
            finish()
        }
    }

    private fun attemptDeleteMood() {
        // The delete button is hidden for new moods, so this runs only for a mood passed in.
        // Cancel just dismisses. Confirm deletes inside a coroutine, then dismisses, sets
        // MOOD_CHANGED_CODE and finishes.
        AlertDialog.Builder(this)
            .setTitle(R.string.mood_detail_delete_title)
            .setMessage(R.string.mood_detail_delete_message)
            .setNegativeButton(R.string.button_cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton(R.string.button_delete) { dialog, _ ->
                lifecycleScope.launch {
                    dbManager?.deleteMood(mood, year)
                    dialog.dismiss()
                    setResult(MOOD_CHANGED_CODE)
                    finish()
                }
            }.show()
    }

    /**
     * Fills only the name and rating fields; callers set the color separately through
     * updateSeekBars.
     */
    private fun updateValues(name:String, rating:Int){
        findViewById<TextInputEditText>(R.id.moodName)?.setText(name)
        findViewById<TextInputEditText>(R.id.moodRating)?.setText(rating.toString())
    }

    /**
     * The hex must be accepted by Color.parseColor; the text watcher checks this before calling.
     * Moving the seek bars is what reaches setColor through onProgressChanged, which rewrites the
     * hex field in normalized form.
     */
    private fun updateSeekBars(hex:String){
        val intColor = Color.parseColor(hex)
        findViewById<CardView>(R.id.moodColor).setCardBackgroundColor(intColor)
        findViewById<SeekBar>(R.id.seek_red).progress = Color.red(intColor)
        findViewById<SeekBar>(R.id.seek_green).progress = Color.green(intColor)
        findViewById<SeekBar>(R.id.seek_blue).progress = Color.blue(intColor)
        updateSimilarColors(hex)
        findViewById<EditText>(R.id.rgbValue).requestFocus()
    }

    private fun setColor() {
        // Each channel falls back to 0 if its seek bar is not found.
        val redValue = findViewById<SeekBar>(R.id.seek_red)?.progress ?: 0
        val greenValue = findViewById<SeekBar>(R.id.seek_green)?.progress ?: 0
        val blueValue = findViewById<SeekBar>(R.id.seek_blue)?.progress ?: 0
        val mixedColor = Color.rgb(redValue, greenValue, blueValue)
        findViewById<CardView>(R.id.moodColor).setCardBackgroundColor(mixedColor)

        // The mask drops alpha and %06X pads to six digits. For example, red 255, green 128 and
        // blue 0 give 0xFFFF8000, masked to 0xFF8000, formatted as "#FF8000". Blue 15 alone gives
        // "#00000F".
        val hexColor = String.format("#%06X", 0xFFFFFF and mixedColor)
        findViewById<EditText>(R.id.rgbValue)?.setText(
            hexColor)
        // The cursor goes back to the end, where typing goes on.
        findViewById<EditText>(R.id.rgbValue)?.setSelection(hexColor.length)
        updateSimilarColors(hexColor)
    }

    /**
     * fromUser is ignored, so drags and programmatic progress changes both recompute the color.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        setColor()
    }

    /**
     * A clicked stored mood copies its color, name and rating. A null hex falls back to black and
     * a null name to an empty string.
     */
    override fun onColorClick(mood: Mood) {
        updateSeekBars(mood.hexColor ?: "#000000")
        updateValues(mood.name ?: "", mood.rating)
    }

    /**
     * A palette click changes only the color and leaves the name and rating as they are.
     */
    override fun onColorClick(colorCode: String) {
        updateSeekBars(colorCode)
    }

    /**
     * Touch start and stop need no handling; the listener interface only requires these methods.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }

    /**
     * MOOD_EXTRA is the intent key read in initializeViews, and MOOD_CHANGED_CODE is the result
     * code set after an update or a delete.
     */
    companion object {
        const val REQUEST_CODE = 103
        const val MOOD_EXTRA = "mood_extra"
        const val MOOD_CHANGED_CODE: Int = 5
    }
}
