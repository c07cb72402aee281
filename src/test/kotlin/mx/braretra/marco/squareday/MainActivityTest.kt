/*
 * Launches MainActivity and checks its first screen: the toolbar title is the displayed year from
 * preferences, the grid adapter holds 403 items, and the database has a table for that year.
 */
package mx.braretra.marco.squareday

import androidx.recyclerview.widget.RecyclerView
import mx.braretra.marco.squareday.data.db.DatabaseManager
import mx.braretra.marco.squareday.utils.PreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = startHost()

    @Test
    fun startShowsTheDisplayedYearAsAGrid() {
        val activity = launch(MainActivity::class.java)
        val grid = activity.findViewById<RecyclerView>(R.id.pixelsGrid)
        // The count is read from the adapter, so the checks wait until one is set.
        waitUntil { grid.adapter != null }
        val year = PreferencesUtil.getDisplayedYear(activity)
        assertEquals(year.toString(), activity.supportActionBar?.title)
        assertEquals(403, grid.adapter!!.itemCount)
        assertTrue(DatabaseManager.getInstance(activity).hasTable(year))
    }
}
