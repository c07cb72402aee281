/*
 * Lists the moods stored for the year chosen in preferences, adds the predefined moods when that
 * year has none, and opens MoodDetailActivity to create a mood (the FAB passes null) or to edit
 * one (the adapter calls onEditMood). onCreate gets the database manager before initializeViews
 * reads the year and starts the load coroutine. When the detail screen returns, the list is
 * queried again and swapped into the adapter, and a change result is passed on to this activity's
 * caller.
 */
package mx.braretra.marco.squareday

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.launch
import mx.braretra.marco.squareday.data.adapter.MoodsAdapter
import mx.braretra.marco.squareday.data.db.DatabaseManager
import mx.braretra.marco.squareday.data.model.Mood
import mx.braretra.marco.squareday.utils.PreferencesUtil

class ColorConfigurationActivity : AppCompatActivity(), MoodsAdapter.OnClickListener {

    /**
     * Every query goes through ?., so a null manager gives an empty list through orEmpty.
     */
    private var dbManager: DatabaseManager? = null

    /**
     * Stays null until the first load coroutine finishes, so a result that arrives earlier skips
     * swapData through ?.
     */
    private var mMoodsAdapter: MoodsAdapter? = null

    /**
     * Read once in initializeViews and used for the title, the seeding and every query, so this
     * open screen keeps the same year.
     */
    private var year: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_color_configuration)

        dbManager = DatabaseManager.getInstance(this)

        initializeViews()
    }

    private fun initializeViews() {
        year = PreferencesUtil.getDisplayedYear(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val actionBar: ActionBar? = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.title = getString(R.string.setup_colors_title, year)

        val currentColorsList = findViewById<RecyclerView>(R.id.currentColorsList)
        currentColorsList.setHasFixedSize(true)
        val layout = LinearLayoutManager(this)
        currentColorsList.layoutManager = layout
        val decoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        currentColorsList.addItemDecoration(decoration)
        // The load runs in lifecycleScope, so it is cancelled if the activity is destroyed, and
        // the list has no adapter until it finishes.
        lifecycleScope.launch {
            var moodsList = dbManager?.queryAllMoods(year).orEmpty()
            // An empty result leads to one seeding insert and one more query; if that query is
            // still empty, the adapter gets an empty list and nothing is retried.
            if (moodsList.isEmpty()) {
                Log.i(TAG, "No moods data, inserting for the first time")
                dbManager?.insertPredefinedMoods(year)
                moodsList = dbManager?.queryAllMoods(year).orEmpty()
            }
            // The activity implements MoodsAdapter.OnClickListener, so edit clicks come back to
            // onEditMood.
            mMoodsAdapter = MoodsAdapter(this@ColorConfigurationActivity, this@ColorConfigurationActivity, moodsList)
            findViewById<RecyclerView>(R.id.currentColorsList).adapter = mMoodsAdapter
        }

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener { gotoDetailActivity(null) }
    }

    override fun onEditMood(mood: Mood) {
        gotoDetailActivity(mood)
    }

    private fun gotoDetailActivity(mood: Mood?) {
        val intent = Intent(this, MoodDetailActivity::class.java)
        intent.putExtra(MoodDetailActivity.MOOD_EXTRA, mood)
        // Request code used to recognize the result of MoodDetailActivity
        startActivityForResult(intent, MoodDetailActivity.REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any return from the detail screen, cancelled or not, queries the list again.
        if (requestCode == MoodDetailActivity.REQUEST_CODE) {
            lifecycleScope.launch {
                val moodsList = dbManager?.queryAllMoods(year).orEmpty()
                mMoodsAdapter?.swapData(moodsList)
            }

            // The detail screen's MOOD_CHANGED_CODE (5) is passed on to this activity's caller as
            // its own MOOD_CHANGED_CODE (8).
            if (resultCode == MoodDetailActivity.MOOD_CHANGED_CODE) {
                // Once this is set, a later return without a change does not reset it.
                setResult(ColorConfigurationActivity.MOOD_CHANGED_CODE)
            }
        }
    }

    companion object {

        private const val TAG = "ColorConfActivity"

        /**
         * Result code that tells this activity's caller a mood was changed.
         */
        const val MOOD_CHANGED_CODE = 8
        const val REQUEST_CODE = 7
    }

}
