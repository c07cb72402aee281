/*
 * Tests the mood list and the mood editor against the 2024 tables, which setUp creates after
 * making 2024 the displayed year. The first test opens the list, which seeds five preset moods,
 * and follows the add and edit buttons into MoodDetailActivity requests and a reload after a
 * change result. The second fills a new mood from every input the editor offers and checks
 * validation before saving. Those inputs are the name, the rating, the seek bars, the hex field,
 * the similar colours, the palette, a previous year's mood, and a preset button. The third test
 * edits and then deletes a preset mood, and checks the day that used it.
 */
package mx.braretra.marco.squareday

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import mx.braretra.marco.squareday.data.db.DatabaseManager
import mx.braretra.marco.squareday.data.model.Mood
import mx.braretra.marco.squareday.utils.PreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MoodsTest {

    /**
     * A getter, so every use asks DatabaseManager.getInstance again after startHost has run.
     */
    private val db get() = DatabaseManager.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        startHost()
        // The displayed year is set before the tables are created, so every activity in these
        // tests works on 2024.
        PreferencesUtil.setDisplayedYear(RuntimeEnvironment.getApplication(), 2024)
        runBlocking { db.createTables(2024) }
    }

    private fun moods(year: Int = 2024) = runBlocking { db.queryAllMoods(year) }

    private fun text(activity: MoodDetailActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun moodsListSeedsPresetsOpensDetailAndReloadsAfterAChange() {
        val activity = launch(ColorConfigurationActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.currentColorsList)
        waitUntil { list.adapter != null && list.childCount == 5 }
        assertEquals(listOf("Very good" to "#4caf50", "Good" to "#8bc34a", "Regular" to "#ffeb3b", "Bad" to "#ff9800",
                "Very bad" to "#f44336"), moods().map { it.name to it.hexColor })
        // The presets run from best to worst, rating 5 down to 1.
        assertEquals(listOf(5, 4, 3, 2, 1), moods().map { it.rating })
        assertEquals("Regular", list.getChildAt(2).findViewById<TextView>(R.id.currentColorLabel).text)
        assertEquals("3", list.getChildAt(2).findViewById<TextView>(R.id.currentColorRating).text)

        activity.findViewById<View>(R.id.fab).performClick()
        val add = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MoodDetailActivity::class.java.name, add.intent.component?.className)
        // The add request carries no mood extra, the same empty intent the second test launches
        // with.
        assertNull(add.intent.getParcelableExtra<Mood>(MoodDetailActivity.MOOD_EXTRA))
        list.getChildAt(1).findViewById<View>(R.id.currentColorEdit).performClick()
        val edit = shadowOf(activity).nextStartedActivityForResult
        assertEquals(moods()[1], edit.intent.getParcelableExtra<Mood>(MoodDetailActivity.MOOD_EXTRA))

        // The database is changed directly, then the list is sent the change code as the editor
        // would answer.
        runBlocking { db.updateMood(moods()[1].copy(name = "Fine"), 2024) }
        shadowOf(activity).receiveResult(edit.intent, MoodDetailActivity.MOOD_CHANGED_CODE, null)
        waitUntil { list.getChildAt(1).findViewById<TextView>(R.id.currentColorLabel).text == "Fine" }
        // The list passes the change on to its own caller through its result code.
        assertEquals(ColorConfigurationActivity.MOOD_CHANGED_CODE, shadowOf(activity).resultCode)
    }

    @Test
    fun newMoodTakesNameRatingAndColourFromEveryPicker() {
        // A 2023 mood gives the editor's previous-year list its single row.
        runBlocking { db.createTables(2023); db.insertMood("Old", "#123456", 2, 2023) }
        val activity = launch(MoodDetailActivity::class.java)
        val hex = activity.findViewById<EditText>(R.id.rgbValue)
        val save = activity.findViewById<View>(R.id.moodButtonSave)
        // With no mood extra the editor opens a new mood, so the delete button is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.moodButtonDelete).visibility)

        save.performClick()
        // Saving with an empty name puts an error on the name field instead of closing.
        assertEquals("Enter a name", activity.findViewById<EditText>(R.id.moodName).error)
        activity.findViewById<EditText>(R.id.moodName).setText("Calm")
        activity.findViewById<EditText>(R.id.moodRating).setText("4")
        activity.findViewById<SeekBar>(R.id.seek_red).progress = 255
        activity.findViewById<SeekBar>(R.id.seek_blue).progress = 128
        // Red at 255 gives FF, green left at 0 gives 00, and blue at 128 gives 80, so the field
        // reads #FF0080.
        assertEquals("#FF0080", hex.text.toString())
        // Typing a hex value moves the seek bars back: 12, AB and 34 become 18, 171 and 52.
        hex.setText("#12ab34")
        assertEquals(listOf(0x12, 0xAB, 0x34), listOf(R.id.seek_red, R.id.seek_green, R.id.seek_blue)
                .map { activity.findViewById<SeekBar>(it).progress })
        activity.findViewById<View>(R.id.similar6).performClick()
        assertEquals("#4EE770", hex.text.toString())

        val palette = activity.findViewById<RecyclerView>(R.id.colorsFromTemplate)
        waitUntil { palette.childCount > 0 }
        // Taps the 500 swatch of the first palette row.
        palette.getChildAt(0).findViewById<View>(R.id.paletteColor500).performClick()
        assertEquals("#F44336", hex.text.toString())

        val previous = activity.findViewById<RecyclerView>(R.id.previousYearColors)
        waitUntil { previous.childCount == 1 }
        previous.getChildAt(0).performClick()
        // Picking a previous year's mood copies its colour, name and rating, not only the colour.
        assertEquals(listOf("#123456", "Old", "2"), listOf(hex.text.toString(), text(activity, R.id.moodName), text(activity, R.id.moodRating)))
        activity.findViewById<View>(R.id.colorGood).performClick()
        assertEquals(listOf("#8BC34A", "Good", "4"), listOf(hex.text.toString(), text(activity, R.id.moodName), text(activity, R.id.moodRating)))

        // Five hex digits are not a colour, so saving stops with an error on the field and stores
        // nothing.
        hex.setText("#8BC34")
        save.performClick()
        assertNotNull(hex.error)
        assertTrue(moods().isEmpty())
        hex.setText("#8BC34A")
        activity.findViewById<EditText>(R.id.moodName).setText("Calm")
        save.performClick()
        waitUntil { activity.isFinishing }
        // The new mood gets id 1 in the empty 2024 table, and its hex is stored in upper case.
        assertEquals(listOf(Mood(1, "Calm", "#8BC34A", 4)), moods())
    }

    @Test
    fun editingUpdatesTheMoodAndDeletingRemovesItFromItsDays() {
        // Day 10 is given two moods, Good and the first preset, before the editor opens.
        runBlocking { db.insertPredefinedMoods(2024) }
        val good = moods()[1]
        val day = runBlocking { db.queryPixelById(10, 2024) }!!
        runBlocking { db.updatePixel(day.copy(moods = listOf(good, moods()[0])), 2024) }

        val intent = Intent().putExtra(MoodDetailActivity.MOOD_EXTRA, good)
        val editor = launch(MoodDetailActivity::class.java, intent)
        // Editing an existing mood hides the previous-year list.
        assertEquals(View.GONE, editor.findViewById<View>(R.id.previousYearColors).visibility)
        assertEquals("#8BC34A", editor.findViewById<EditText>(R.id.rgbValue).text.toString())
        editor.findViewById<EditText>(R.id.moodName).setText("Fine")
        editor.findViewById<View>(R.id.moodButtonSave).performClick()
        waitUntil { editor.isFinishing }
        assertEquals(MoodDetailActivity.MOOD_CHANGED_CODE, shadowOf(editor).resultCode)
        assertEquals(good.copy(name = "Fine"), moods()[1])

        val deleter = launch(MoodDetailActivity::class.java, Intent().putExtra(MoodDetailActivity.MOOD_EXTRA, good))
        deleter.findViewById<View>(R.id.moodButtonDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The delete only goes through after the positive button of the confirmation dialog is
        // pressed.
        waitUntil { deleter.isFinishing }
        assertEquals(MoodDetailActivity.MOOD_CHANGED_CODE, shadowOf(deleter).resultCode)
        // The deleted mood is gone from the list and from day 10, whose other mood stays.
        assertEquals(listOf("Very good", "Regular", "Bad", "Very bad"), moods().map { it.name })
        assertEquals(listOf("Very good"), runBlocking { db.queryPixelById(10, 2024) }!!.moods.map { it.name })
    }
}
