/*
 * Shows one year's days as a grid and routes taps, results and menu choices around it. loadYear is
 * the single path that fills the grid: it reads the displayed year from preferences, creates that
 * year's tables when they are missing, queries its pixels and installs a fresh PixelAdapter. Day
 * screens started from here report back through result codes, and the update codes send control
 * through loadYear again. Menu toggles write a preference and then rebind the grid, and shareYear
 * draws the grid into a JPEG file for the share screen.
 */
package mx.braretra.marco.squareday

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.FileOutputStream
import java.util.Calendar
import java.util.GregorianCalendar
import kotlinx.coroutines.launch
import mx.braretra.marco.squareday.data.adapter.PixelAdapter
import mx.braretra.marco.squareday.data.db.DatabaseManager
import mx.braretra.marco.squareday.data.model.Pixel
import mx.braretra.marco.squareday.utils.Constants
import mx.braretra.marco.squareday.utils.FileUtils
import mx.braretra.marco.squareday.utils.PixelPositionUtils
import mx.braretra.marco.squareday.utils.PreferencesUtil

/**
 * Shows the displayed year as a grid of days; a day opens its detail, or the new pixel screen
 * when it has no mood yet.
 */
class MainActivity : AppCompatActivity(), PixelAdapter.PixelAdapterOnClickHandler {

    /**
     * Set by every loadYear call from the stored preference, so it always matches the title shown.
     */
    private var year = 0
    /**
     * Every call on it goes through ?. so a missing manager gives an empty grid instead of a
     * crash.
     */
    private var dbManager: DatabaseManager? = null
    private lateinit var pixelsGrid: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        dbManager = DatabaseManager.getInstance(this)
        pixelsGrid = findViewById(R.id.pixelsGrid)
        // 13 columns are one label column plus twelve months: a day sits at row (day of month -
        // 1), column (month + 1), so 31 rows give 403 cells.
        pixelsGrid.layoutManager = GridLayoutManager(this, 13)
        loadYear()
        // Opened from the reminder's "View all": that notification is removed, as the new pixel screen does.
        if (intent.getBooleanExtra(Constants.NOTIFICATION_EXTRA, false)) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(Constants.NOTIFICATION_ID)
        }
    }

    /**
     * Makes the year's tables on its first display, then shows its days.
     */
    private fun loadYear() {
        year = PreferencesUtil.getDisplayedYear(this)
        supportActionBar?.title = year.toString()
        val isLeapYear = GregorianCalendar().isLeapYear(year)
        val today = Calendar.getInstance()
        // -1 means no cell is marked as today when another year is shown. Example: on 1 March 2024
        // (day 61, leap year) the position is row 0, column 2 + 1 = 3.
        val todayPosition = if (today.get(Calendar.YEAR) == year)
            PixelPositionUtils.getAdapterPositionById(today.get(Calendar.DAY_OF_YEAR), isLeapYear) else -1
        lifecycleScope.launch {
            // Tables are created before the query, so a year opened for the first time still gets
            // one row per day.
            if (dbManager?.hasTable(year) == false) {
                dbManager?.createTables(year)
            }
            val pixels = dbManager?.queryAllPixels(year) ?: emptyList<Pixel>()
            // A new adapter is installed on each load rather than the old one being updated, which
            // is how reloads replace the whole grid.
            pixelsGrid.adapter = PixelAdapter(this@MainActivity, this@MainActivity, pixels,
                    todayPosition, isLeapYear)
        }
    }

    override fun onPixelClick(pixel: Pixel) {
        // Opening a day with no moods means the day is not filled in yet, so it goes to entry
        // rather than detail.
        val intent = if (pixel.moods.isEmpty()) Intent(this, NewPixelActivity::class.java)
        else Intent(this, PixelDetailActivity::class.java)
        intent.putExtra(Constants.PIXEL_EXTRA, pixel)
        startActivityForResult(intent, Constants.REQUEST_PIXEL_UPDATE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result code is matched, whatever the request code was. A null data intent on
        // PIXEL_EDIT_CODE passes a null pixel and a false image flag.
        when (resultCode) {
            PixelDetailActivity.PIXEL_EDIT_CODE -> {
                val intent = Intent(this, NewPixelActivity::class.java)
                intent.putExtra(Constants.PIXEL_EXTRA, data?.getParcelableExtra<Pixel>(Constants.PIXEL_EXTRA))
                intent.putExtra(Constants.IMAGE_CHANGED_EXTRA,
                        data?.getBooleanExtra(Constants.IMAGE_CHANGED_EXTRA, false) ?: false)
                startActivityForResult(intent, Constants.REQUEST_PIXEL_UPDATE)
            }
            Constants.PIXEL_UPDATED_CODE, ColorConfigurationActivity.MOOD_CHANGED_CODE,
            BackupActivity.RESTORE_OK_CODE -> loadYear()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        menu.findItem(R.id.action_show_note).isChecked = PreferencesUtil.showNoteIndicator(this)
        menu.findItem(R.id.action_show_photo).isChecked = PreferencesUtil.showPhotoIndicator(this)
        menu.findItem(R.id.action_show_icon).isChecked = PreferencesUtil.showIcon(this)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_summary -> startActivity(Intent(this, SummaryActivity::class.java))
            R.id.action_moods -> startActivityForResult(Intent(this, ColorConfigurationActivity::class.java),
                    ColorConfigurationActivity.REQUEST_CODE)
            R.id.action_backup -> startActivityForResult(Intent(this, BackupActivity::class.java),
                    BackupActivity.REQUEST_CODE)
            R.id.action_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.action_share -> shareYear()
            R.id.action_year -> chooseYear()
            // Each preference is written as the opposite of the item's current check, before the
            // check itself is flipped below.
            R.id.action_show_note -> PreferencesUtil.setShowNoteIndicator(this, !item.isChecked)
            R.id.action_show_photo -> PreferencesUtil.setShowPhotoIndicator(this, !item.isChecked)
            R.id.action_show_icon -> PreferencesUtil.setShowIcon(this, !item.isChecked)
            else -> return super.onOptionsItemSelected(item)
        }
        if (item.isCheckable) {
            item.isChecked = !item.isChecked
            // Rebinding every cell lets the grid show the indicator setting just saved.
            pixelsGrid.adapter?.notifyDataSetChanged()
        }
        return true
    }

    /**
     * Years run from the first one the app knows to this one, and to the next one from
     * THRESHOLD_MONTH on.
     */
    private fun chooseYear() {
        val today = Calendar.getInstance()
        var lastYear = today.get(Calendar.YEAR)
        // Calendar.MONTH counts from zero, so THRESHOLD_MONTH is compared on that scale, and the
        // range below includes both ends.
        if (today.get(Calendar.MONTH) >= Constants.THRESHOLD_MONTH) lastYear++
        val years = (Constants.INITIAL_YEAR..lastYear).map { it.toString() }.toTypedArray()
        AlertDialog.Builder(this)
                .setItems(years) { _, which ->
                    PreferencesUtil.setDisplayedYear(this, years[which].toInt())
                    loadYear()
                }
                .show()
    }

    /**
     * Saves the grid as the image ShareImageActivity loads, then opens it.
     */
    private fun shareYear() {
        // Uses the grid's laid-out size, so this needs the view measured; createBitmap rejects a
        // zero width or height.
        val bitmap = Bitmap.createBitmap(pixelsGrid.width, pixelsGrid.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The background is painted first so areas the views leave transparent come out in the
        // app's color, since JPEG keeps no alpha.
        canvas.drawColor(ContextCompat.getColor(this, R.color.background))
        pixelsGrid.draw(canvas)
        // use closes the stream even if compressing throws, before the share screen opens the
        // file.
        FileOutputStream(FileUtils.createImageFile(this, "screenshot.jpeg")).use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
        }
        startActivity(Intent(this, ShareImageActivity::class.java))
    }
}
