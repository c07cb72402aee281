/*
 * Stores a year-by-year mood journal in SQLite and answers all its reads, writes and statistics
 * through one shared DatabaseManager. Each year has three tables: pixels<year> with one row per
 * calendar day, moods<year> with the mood definitions, and pixels_moods_join<year> linking days to
 * any number of moods. createTables must run before the other methods can use a year; it builds
 * the three tables and fills the pixels table with that year's days. Pixel readers load each day
 * row and then fetch its moods with a second query. Statistics methods build raw SQL over the join
 * table, narrowed to a month range or a list of weekday ids.
 */
package mx.braretra.marco.squareday.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mx.braretra.marco.squareday.R
import mx.braretra.marco.squareday.data.model.Mood
import mx.braretra.marco.squareday.data.model.MoodWithIncidence
import mx.braretra.marco.squareday.data.model.Pixel
import mx.braretra.marco.squareday.utils.ColorUtils
import mx.braretra.marco.squareday.utils.DateUtils

/**
 * Creates the default database and provides queries
 * through a singleton class.
 *
 */
class DatabaseManager private constructor(private val context: Context?) {

    /**
     * Opens the underlying database on demand; every method asks it for a readable or writable
     * handle before touching tables.
     */
    private val mPixelsDbHelper = PixelsDbHelper(context)
    /**
     * Holds whichever handle was opened last and is reassigned at the start of every method, so no
     * method relies on state left by an earlier call.
     */
    private var mDb: SQLiteDatabase? = null


    /**
     * Returns every day row of the year with its moods, in the cursor's order. It runs one extra
     * moods query per row, so a 366-day year costs 367 queries.
     */
    suspend fun queryAllPixels(year: Int) = withContext(Dispatchers.IO) {
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.query("pixels" + year, null, null, null, null, null, null)
        // Presizes the list to the cursor's row count, or to 366 when no cursor was obtained.
        val ret = ArrayList<Pixel>(c?.count?: 366)
        while (c?.moveToNext() == true) {
            val pixelId = c.getInt(c.getColumnIndex("_id"))
            // The moods must be read while the day cursor still points at this row, because Pixel
            // is then built from that same cursor position.
            val moods = queryMoodsByPixelId(pixelId, year)
            ret.add(Pixel(c, moods))
        }
        c?.close()
        return@withContext ret
    }

    /**
     * Keeps only days with exactly one linked mood. Days with no mood or with several moods are
     * dropped.
     */
    suspend fun getPixelsWithSingleColor(year: Int) = withContext(Dispatchers.IO) {
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.query("pixels" + year, null, null, null, null, null, null)
        val ret = ArrayList<Pixel>(c?.count?: 366)
        while (c?.moveToNext() == true) {
            val pixelId = c.getInt(c.getColumnIndex("_id"))
            val moods = queryMoodsByPixelId(pixelId, year)
            if (moods.size == 1) {
                ret.add(Pixel(c, moods))
            }
        }
        c?.close()
        return@withContext ret
    }

    /**
     * Keeps days linked to two or more moods, the complement of getPixelsWithSingleColor apart
     * from days with no mood.
     */
    suspend fun getPixelsWithDoubleColor(year: Int) = withContext(Dispatchers.IO){
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.query("pixels" + year, null, null, null, null, null, null)
        val ret = ArrayList<Pixel>(c?.count?: 366)
        while (c?.moveToNext() == true) {
            val pixelId = c.getInt(c.getColumnIndex("_id"))
            val moods = queryMoodsByPixelId(pixelId, year)
            if (moods.size > 1) {
                ret.add(Pixel(c, moods))
            }
        }
        c?.close()
        return@withContext ret
    }

    /**
     * Notes that are empty or only whitespace pass the SQL filter because they are not NULL.
     */
    suspend fun getPixelsWithNote(year: Int) = withContext(Dispatchers.IO){
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.query("pixels" + year, null,
                "note IS NOT NULL", null, null, null, null)
        val ret = ArrayList<Pixel>(c?.count?: 366)
        while (c?.moveToNext() == true) {
            val pixelId = c.getInt(c.getColumnIndex("_id"))
            val pixel = Pixel(c, queryMoodsByPixelId(pixelId, year))
            // This second check drops those notes. A note of "  " is excluded here even though the
            // row matched.
            if (!pixel.note.isNullOrBlank()) {
                ret.add(pixel)
            }
        }
        c?.close()
        return@withContext ret
    }

    /**
     * Returns days with a recorded image path whose file is still present on the device storage.
     */
    suspend fun getPixelsWithPicture(year: Int) = withContext(Dispatchers.IO){
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.query("pixels" + year, null,
                "image_path IS NOT NULL", null, null, null, null)
        val ret = ArrayList<Pixel>(c?.count?: 366)
        while (c?.moveToNext() == true) {
            val pixelId = c.getInt(c.getColumnIndex("_id"))
            val pixel = Pixel(c, queryMoodsByPixelId(pixelId, year))
            // check if file exists before adding
            val file = File(pixel.imagePath?: "not a file")
            // A stale path, for example to a deleted image, leaves the day out of the result.
            if (file.exists()) {
                ret.add(pixel)
            }
        }
        c?.close()
        return@withContext ret
    }

    /**
     * Unlike the note and picture readers, any non-NULL icon_name is accepted, including an empty
     * string, since nothing is filtered after the SQL.
     */
    suspend fun getPixelsWithIcon(year: Int) = withContext(Dispatchers.IO){
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.query("pixels" + year, null,
                "icon_name IS NOT NULL", null, null, null, null)
        val ret = ArrayList<Pixel>(c?.count?: 366)
        while (c?.moveToNext() == true) {
            val pixelId = c.getInt(c.getColumnIndex("_id"))
            val pixel = Pixel(c, queryMoodsByPixelId(pixelId, year))
            ret.add(pixel)
        }
        c?.close()
        return@withContext ret
    }

    /**
     * Loads one day by its _id on the IO dispatcher. Returns null when no row has that id.
     */
    suspend fun queryPixelById(pixelId: Int, year: Int) = withContext(Dispatchers.IO) {
        var pixel: Pixel? = null
        mDb = mPixelsDbHelper.readableDatabase
        val selection = "_id = ?"
        val selectionArgs = arrayOf("$pixelId")
        val c = mDb?.query("pixels" + year, null,
                selection, selectionArgs, null, null, null)
        if (c?.moveToNext() == true) {
            pixel = Pixel(c ,queryMoodsByPixelId(pixelId, year))
        }
        c?.close()
        return@withContext pixel
    }

    /**
     * Does the same work as queryPixelById but blocks the calling thread, so it suits code that is
     * not in a coroutine.
     */
    fun getPixelById(pixelId: Int, year: Int) : Pixel? {
        var pixel: Pixel? = null
        mDb = mPixelsDbHelper.readableDatabase
        val selection = "_id = ?"
        val selectionArgs = arrayOf("$pixelId")
        val c = mDb?.query("pixels" + year, null,
                selection, selectionArgs, null, null, null)
        if (c?.moveToNext() == true) {
            pixel = Pixel(c ,queryMoodsByPixelId(pixelId, year))
        }
        c?.close()
        return pixel
    }

    /**
     * Writes only the two Drive columns, so the image path and size stored for the day are kept.
     * Returns the number of updated rows, or -1 when no database handle was obtained.
     */
    suspend fun updateDriveInfo(pixel: Pixel, year: Int) = withContext(Dispatchers.IO) {
        mDb = mPixelsDbHelper.writableDatabase
        val selection = "_id = ?"
        val selectionArgs = arrayOf("${pixel.id}")
        val updateValues = ContentValues()
        updateValues.put("image_drive_file_id", pixel.imageDriveFileId)
        updateValues.put("image_last_updated", pixel.imageLastUpdated)
        val affectedRows = mDb?.update("pixels" + year,
                updateValues, selection, selectionArgs) ?: -1
        return@withContext affectedRows
    }

    /**
     * Writes all four image columns of the row. The note, icon and moods are not touched.
     */
    suspend fun updateImageInfo(pixel: Pixel, year: Int) = withContext(Dispatchers.IO) {
        mDb = mPixelsDbHelper.writableDatabase
        val selection = "_id = ?"
        val selectionArgs = arrayOf("${pixel.id}")
        val updateValues = ContentValues()
        updateValues.put("image_path", pixel.imagePath)
        updateValues.put("image_drive_file_id", pixel.imageDriveFileId)
        updateValues.put("image_size", pixel.imageSize)
        updateValues.put("image_last_updated", pixel.imageLastUpdated)
        val affectedRows = mDb?.update("pixels" + year,
                updateValues, selection, selectionArgs) ?: -1
        return@withContext affectedRows
    }

    /**
     * Replaces the day's stored state with the given Pixel. Its mood list becomes the exact set of
     * links, so an empty list leaves the day with no moods.
     */
    suspend fun updatePixel(pixel: Pixel, year: Int) = withContext(Dispatchers.IO) {
        mDb = mPixelsDbHelper.writableDatabase
        // first delete all moods associated with this
        // record in the join table
        val selection = "pixel_id = ?"
        val selectionArgs = arrayOf("${pixel.id}")
        // Clearing the old links first prevents duplicate join rows when a mood that was already
        // linked is inserted again.
        mDb?.delete("pixels_moods_join" + year, selection, selectionArgs)
        // now insert them back again
        for (mood in pixel.moods) {
            val insertValues = ContentValues()
            insertValues.put("pixel_id", pixel.id)
            insertValues.put("mood_id", mood.id)
            mDb?.insert("pixels_moods_join" + year, null, insertValues)
        }
        // and update the row in the database
        val selectionId = "_id = ?"
        val selectionIdArgs = arrayOf("${pixel.id}")
        val updateValues = ContentValues()
        updateValues.put("note", pixel.note)
        updateValues.put("image_path", pixel.imagePath)
        updateValues.put("image_drive_file_id", pixel.imageDriveFileId)
        updateValues.put("image_size", pixel.imageSize)
        updateValues.put("image_last_updated", pixel.imageLastUpdated)
        updateValues.put("icon_name", pixel.iconName)
        // The returned count covers only this update of the day row, not the join rows deleted or
        // inserted above.
        val affectedRows = mDb?.update("pixels" + year,
                updateValues, selectionId, selectionIdArgs) ?: -1
        return@withContext affectedRows
    }

    /**
     * Empties a day instead of removing it. The row and its date stay, so the table keeps one row
     * per preloaded day.
     */
    suspend fun deletePixelById(pixelId: Int, year: Int) = withContext(Dispatchers.IO) {
        mDb = mPixelsDbHelper.writableDatabase
        // first delete all moods associated with this
        // record in the join table
        val selection = "pixel_id = ?"
        val selectionArgs = arrayOf("$pixelId")
        mDb?.delete("pixels_moods_join" + year, selection, selectionArgs)
        // now clear the information on the main pixels table
        val selectionId = "_id = ?"
        val selectionIdArgs = arrayOf("$pixelId")
        val updateValues = ContentValues()
        // The explicit casts choose the String or Long overload of ContentValues.put, because a
        // bare null would be ambiguous.
        updateValues.put("note", null as String?)
        updateValues.put("image_path", null as String?)
        updateValues.put("image_drive_file_id", null as String?)
        updateValues.put("image_size", null as Long?)
        updateValues.put("image_last_updated", null as Long?)
        updateValues.put("icon_name", null as String?)
        val affectedRows = mDb?.update("pixels" + year,
                updateValues, selectionId, selectionIdArgs) ?: -1
        return@withContext affectedRows
    }

    /**
     * Lists the year's moods from highest to lowest rating.
     */
    suspend fun queryAllMoods(year: Int) = withContext(Dispatchers.IO) {
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.query("moods" + year, null, null,
                null, null, null, "rating DESC")
        val ret = ArrayList<Mood>()
        while (c?.moveToNext() == true) {
            ret.add(Mood(c))
        }
        c?.close()
        return@withContext ret
    }

    /**
     * Averages over join rows, so each link counts once. Example: one day with ratings 5 and 3 and
     * another with 4 gives (5+3+4)/3 = 4.0.
     */
    suspend fun getAvgRating(year: Int) = withContext(Dispatchers.IO) {
        val query = "SELECT avg(rating) FROM moods${year} INNER JOIN pixels_moods_join${year} ON moods${year}._id = pixels_moods_join${year}.mood_id"
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.rawQuery(query, null)
        var avg = 0.0f
        // An aggregate always yields one row, so the cursor moves even when nothing matches; avg
        // is then NULL and the value read comes from that NULL.
        if (c?.moveToFirst() == true) {
            avg = c.getFloat(0)
        }
        c?.close()
        return@withContext avg
    }

    /**
     * Limits the average to join rows whose pixel_id lies between the bounds DateUtils gives for
     * the month. The bounds must therefore be in the same id space as pixels<year> rows.
     */
    suspend fun getAvgRatingForMonth(month: Int, year: Int) = withContext(Dispatchers.IO){
        val range = DateUtils.getRangeByMonth(month, year)
        val query = "SELECT avg(rating) FROM moods${year} INNER JOIN (SELECT * FROM pixels_moods_join${year} WHERE pixel_id BETWEEN ${range.first} AND ${range.second}) ON moods${year}._id = mood_id"
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.rawQuery(query, null)
        var avg = 0.0f
        if (c?.moveToFirst() == true) {
            avg = c.getFloat(0)
        }
        c?.close()
        return@withContext avg
    }

    /**
     * The weekday selection is spliced into the SQL as text after IN. It must render as a
     * parenthesised SQL list, or the query fails to parse.
     */
    suspend fun getAvgRatingForDay(day: Int, year: Int) = withContext(Dispatchers.IO) {
        val itemsToQuery = DateUtils.getDaysOfWeek(day, year)
        val query = "SELECT avg(rating) FROM moods${year} INNER JOIN (SELECT * FROM pixels_moods_join${year} WHERE pixel_id IN ${itemsToQuery}) ON moods${year}._id = mood_id"
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.rawQuery(query, null)
        var avg = 0.0f
        if (c?.moveToFirst() == true) {
            avg = c.getFloat(0)
        }
        c?.close()
        return@withContext avg
    }

    /**
     * Same as the weekday average, but the ids come from DateUtils.getDaysOfWeekByMonth, so only
     * that weekday's days within the given month are averaged.
     */
    suspend fun getAvgRatingForDay(day: Int, month: Int, year: Int) = withContext(Dispatchers.IO){
        val itemsToQuery = DateUtils.getDaysOfWeekByMonth(day, month, year)
        val query = "SELECT avg(rating) FROM moods${year} INNER JOIN (SELECT * FROM pixels_moods_join${year} WHERE pixel_id IN ${itemsToQuery}) ON moods${year}._id = mood_id"
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.rawQuery(query, null)
        var avg = 0.0f
        if (c?.moveToFirst() == true) {
            avg = c.getFloat(0)
        }
        c?.close()
        return@withContext avg
    }

    /**
     * Counts how many links each mood has and joins the mood definitions onto each count. Moods
     * with no links do not appear.
     */
    suspend fun getMoodsWithIncidence(year: Int) = withContext(Dispatchers.IO){
        val query = "SELECT * FROM (SELECT mood_id, count(*) FROM pixels_moods_join${year} GROUP BY mood_id ORDER BY count(*) DESC) INNER JOIN moods${year} ON moods${year}._id = mood_id"
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.rawQuery(query, null)
        val ret = ArrayList<MoodWithIncidence>()
        while (c?.moveToNext() == true) {
            // SQLite names the unaliased aggregate column "count(*)". Adding an alias to the SQL
            // would break this lookup.
            ret.add(MoodWithIncidence(Mood(c), c.getInt(c.getColumnIndex("count(*)"))))
        }
        c?.close()
        return@withContext ret
    }

    /**
     * Counts only links whose pixel_id falls inside the month range before grouping.
     */
    suspend fun getMoodsWithIncidenceByMonth(month: Int, year: Int) = withContext(Dispatchers.IO){
        val range = DateUtils.getRangeByMonth(month, year)
        val query = "SELECT * FROM (SELECT mood_id, count(*) FROM (SELECT * FROM pixels_moods_join${year} WHERE pixel_id BETWEEN ${range.first} AND ${range.second}) GROUP BY mood_id ORDER BY count(*) DESC) INNER JOIN moods${year} ON moods${year}._id = mood_id"
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.rawQuery(query, null)
        val ret = ArrayList<MoodWithIncidence>()
        while (c?.moveToNext() == true) {
            ret.add(MoodWithIncidence(Mood(c), c.getInt(c.getColumnIndex("count(*)"))))
        }
        c?.close()
        return@withContext ret
    }

    /**
     * Restricts the counting to the weekday id list spliced after IN.
     */
    suspend fun getMoodsWithIncidenceByDay(day: Int, year: Int) = withContext(Dispatchers.IO){
        val itemsToQuery = DateUtils.getDaysOfWeek(day, year)
        val query = "SELECT * FROM (SELECT mood_id, count(*) FROM (SELECT * FROM pixels_moods_join${year} WHERE pixel_id IN ${itemsToQuery}) GROUP BY mood_id ORDER BY count(*) DESC) INNER JOIN moods${year} ON moods${year}._id = mood_id"
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.rawQuery(query, null)
        val ret = ArrayList<MoodWithIncidence>()
        while (c?.moveToNext() == true) {
            ret.add(MoodWithIncidence(Mood(c), c.getInt(c.getColumnIndex("count(*)"))))
        }
        c?.close()
        return@withContext ret
    }

    /**
     * Restricts the counting to the weekday ids that DateUtils returns for the given month.
     */
    suspend fun getMoodsWithIncidenceByDay(day: Int, month: Int, year: Int) = withContext(Dispatchers.IO){
        val itemsToQuery = DateUtils.getDaysOfWeekByMonth(day, month, year)
        val query = "SELECT * FROM (SELECT mood_id, count(*) FROM (SELECT * FROM pixels_moods_join${year} WHERE pixel_id IN ${itemsToQuery}) GROUP BY mood_id ORDER BY count(*) DESC) INNER JOIN moods${year} ON moods${year}._id = mood_id"
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.rawQuery(query, null)
        val ret = ArrayList<MoodWithIncidence>()
        while (c?.moveToNext() == true) {
            ret.add(MoodWithIncidence(Mood(c), c.getInt(c.getColumnIndex("count(*)"))))
        }
        c?.close()
        return@withContext ret
    }

    /**
     * Returns every mood whose link count equals the highest count, so ties are kept. Example:
     * counts A=3, B=3, C=1 return A and B.
     */
    suspend fun getMoreFrequentMoods(year: Int) = withContext(Dispatchers.IO) {
        val query = "SELECT * FROM (SELECT mood_id FROM pixels_moods_join${year} GROUP BY mood_id HAVING count(*) = (SELECT max(cnt) FROM (SELECT count(*) as cnt FROM pixels_moods_join${year} GROUP BY mood_id ))) INNER JOIN moods${year} ON moods${year}._id = mood_id"
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.rawQuery(query, null)
        val ret = ArrayList<Mood>()
        while (c?.moveToNext() == true) {
            ret.add(Mood(c))
        }
        c?.close()
        return@withContext ret
    }

    /**
     * The filtered subquery appears twice so that both the grouping and the maximum are computed
     * over the same month's links.
     */
    suspend fun getMoreFrequentMoodsByMonth(month: Int, year: Int) = withContext(Dispatchers.IO){
        val range = DateUtils.getRangeByMonth(month, year)
        val query = "SELECT * FROM (SELECT mood_id FROM (SELECT * FROM pixels_moods_join${year} WHERE pixel_id BETWEEN ${range.first} and ${range.second}) GROUP BY mood_id HAVING count(*) = (SELECT max(cnt) FROM (SELECT count(*) as cnt FROM (SELECT * FROM pixels_moods_join${year} WHERE pixel_id BETWEEN ${range.first} and ${range.second}) GROUP BY mood_id ))) INNER JOIN moods${year} ON mood_id = moods${year}._id"
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.rawQuery(query, null)
        val ret = ArrayList<Mood>()
        while (c?.moveToNext() == true) {
            ret.add(Mood(c))
        }
        c?.close()
        return@withContext ret
    }

    /**
     * Same tie-keeping maximum, with both subqueries filtered by the same weekday id list.
     */
    suspend fun getMoreFrequentMoodsByDay(day: Int, year: Int) = withContext(Dispatchers.IO){
        val itemsToQuery = DateUtils.getDaysOfWeek(day, year)
        val query = "SELECT * FROM (SELECT mood_id FROM (SELECT * FROM pixels_moods_join${year} WHERE pixel_id IN ${itemsToQuery}) GROUP BY mood_id HAVING count(*) = (SELECT max(cnt) FROM (SELECT count(*) as cnt FROM (SELECT * FROM pixels_moods_join${year} WHERE pixel_id IN ${itemsToQuery}) GROUP BY mood_id ))) INNER JOIN moods${year} ON mood_id = moods${year}._id"
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.rawQuery(query, null)
        val ret = ArrayList<Mood>()
        while (c?.moveToNext() == true) {
            ret.add(Mood(c))
        }
        c?.close()
        return@withContext ret
    }

    /**
     * Month-bounded weekday version; both subqueries use the same id list so the maximum matches
     * the grouped counts.
     */
    suspend fun getMoreFrequentMoodsByDay(day: Int, month: Int, year: Int) = withContext(Dispatchers.IO){
        val itemsToQuery = DateUtils.getDaysOfWeekByMonth(day, month, year)
        val query = "SELECT * FROM (SELECT mood_id FROM (SELECT * FROM pixels_moods_join${year} WHERE pixel_id IN ${itemsToQuery}) GROUP BY mood_id HAVING count(*) = (SELECT max(cnt) FROM (SELECT count(*) as cnt FROM (SELECT * FROM pixels_moods_join${year} WHERE pixel_id IN ${itemsToQuery}) GROUP BY mood_id ))) INNER JOIN moods${year} ON mood_id = moods${year}._id"
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.rawQuery(query, null)
        val ret = ArrayList<Mood>()
        while (c?.moveToNext() == true) {
            ret.add(Mood(c))
        }
        c?.close()
        return@withContext ret
    }

    /**
     * Returns the moods whose link count equals the lowest count among moods used at least once.
     * Example: A=3, B=1, C=1 return B and C. Unused moods are reported by getNeverUsedMoods
     * instead.
     */
    suspend fun getLessFrequentMoods(year: Int) = withContext(Dispatchers.IO) {
        val query = "SELECT * FROM (SELECT mood_id FROM pixels_moods_join${year} GROUP BY mood_id HAVING count(*) = (SELECT min(cnt) FROM (SELECT count(*) as cnt FROM pixels_moods_join${year} GROUP BY mood_id ))) INNER JOIN moods${year} ON moods${year}._id = mood_id"
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.rawQuery(query, null)
        val ret = ArrayList<Mood>()
        while (c?.moveToNext() == true) {
            ret.add(Mood(c))
        }
        c?.close()
        return@withContext ret
    }

    /**
     * Both the grouping and the minimum are taken over links within the month range only.
     */
    suspend fun getLessFrequentMoodsByMonth(month: Int, year: Int) = withContext(Dispatchers.IO) {
        val range = DateUtils.getRangeByMonth(month, year)
        val query = "SELECT * FROM (SELECT mood_id FROM (SELECT * FROM pixels_moods_join${year} WHERE pixel_id BETWEEN ${range.first} and ${range.second}) GROUP BY mood_id HAVING count(*) = (SELECT min(cnt) FROM (SELECT count(*) as cnt FROM (SELECT * FROM pixels_moods_join${year} WHERE pixel_id BETWEEN ${range.first} and ${range.second}) GROUP BY mood_id ))) INNER JOIN moods${year} ON mood_id = moods${year}._id"
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.rawQuery(query, null)
        val ret = ArrayList<Mood>()
        while (c?.moveToNext() == true) {
            ret.add(Mood(c))
        }
        c?.close()
        return@withContext ret
    }

    /**
     * Minimum-count moods among links of the weekday id list.
     */
    suspend fun getLessFrequentMoodsByDay(day: Int, year: Int) = withContext(Dispatchers.IO) {
        val itemsToQuery = DateUtils.getDaysOfWeek(day, year)
        val query = "SELECT * FROM (SELECT mood_id FROM (SELECT * FROM pixels_moods_join${year} WHERE pixel_id IN ${itemsToQuery}) GROUP BY mood_id HAVING count(*) = (SELECT min(cnt) FROM (SELECT count(*) as cnt FROM (SELECT * FROM pixels_moods_join${year} WHERE pixel_id IN ${itemsToQuery}) GROUP BY mood_id ))) INNER JOIN moods${year} ON mood_id = moods${year}._id"
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.rawQuery(query, null)
        val ret = ArrayList<Mood>()
        while (c?.moveToNext() == true) {
            ret.add(Mood(c))
        }
        c?.close()
        return@withContext ret
    }

    /**
     * Minimum-count moods among the given weekday's links in the given month.
     */
    suspend fun getLessFrequentMoodsByDay(day: Int, month: Int, year: Int) = withContext(Dispatchers.IO){
        val itemsToQuery = DateUtils.getDaysOfWeekByMonth(day, month, year)
        val query = "SELECT * FROM (SELECT mood_id FROM (SELECT * FROM pixels_moods_join${year} WHERE pixel_id IN ${itemsToQuery}) GROUP BY mood_id HAVING count(*) = (SELECT min(cnt) FROM (SELECT count(*) as cnt FROM (SELECT * FROM pixels_moods_join${year} WHERE pixel_id IN ${itemsToQuery}) GROUP BY mood_id ))) INNER JOIN moods${year} ON mood_id = moods${year}._id"
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.rawQuery(query, null)
        val ret = ArrayList<Mood>()
        while (c?.moveToNext() == true) {
            ret.add(Mood(c))
        }
        c?.close()
        return@withContext ret
    }

    /**
     * Returns moods that have no link in the year. The GROUP BY only removes duplicate ids from
     * the NOT IN list.
     */
    suspend fun getNeverUsedMoods(year: Int) = withContext(Dispatchers.IO){
        val query = "SELECT * FROM moods${year} WHERE _id NOT IN (SELECT mood_id FROM pixels_moods_join${year} GROUP BY mood_id)"
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.rawQuery(query, null)
        val ret = ArrayList<Mood>()
        while (c?.moveToNext() == true) {
            ret.add(Mood(c))
        }
        c?.close()
        return@withContext ret
    }

    /**
     * A mood used in other months but not in this range counts as unused here.
     */
    suspend fun getNeverUsedMoodsByMonth(month: Int, year: Int) = withContext(Dispatchers.IO){
        val range = DateUtils.getRangeByMonth(month, year)
        val query = "SELECT * FROM moods${year} WHERE _id NOT IN (SELECT mood_id FROM (SELECT * FROM pixels_moods_join${year} WHERE pixel_id BETWEEN ${range.first} and ${range.second}) GROUP BY mood_id)"
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.rawQuery(query, null)
        val ret = ArrayList<Mood>()
        while (c?.moveToNext() == true) {
            ret.add(Mood(c))
        }
        c?.close()
        return@withContext ret
    }

    /**
     * Moods with no link on any day in the weekday id list.
     */
    suspend fun getNeverUsedMoodsByDay(day: Int, year: Int) = withContext(Dispatchers.IO){
        val itemsToQuery = DateUtils.getDaysOfWeek(day, year)
        val query = "SELECT * FROM moods${year} WHERE _id NOT IN (SELECT mood_id FROM (SELECT * FROM pixels_moods_join${year} WHERE pixel_id IN ${itemsToQuery}) GROUP BY mood_id)"
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.rawQuery(query, null)
        val ret = ArrayList<Mood>()
        while (c?.moveToNext() == true) {
            ret.add(Mood(c))
        }
        c?.close()
        return@withContext ret
    }

    /**
     * Moods with no link on the given weekday within the given month.
     */
    suspend fun getNeverUsedMoodsByDay(day: Int, month: Int, year: Int) = withContext(Dispatchers.IO) {
        val itemsToQuery = DateUtils.getDaysOfWeekByMonth(day, month, year)
        val query = "SELECT * FROM moods${year} WHERE _id NOT IN (SELECT mood_id FROM (SELECT * FROM pixels_moods_join${year} WHERE pixel_id IN ${itemsToQuery}) GROUP BY mood_id)"
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.rawQuery(query, null)
        val ret = ArrayList<Mood>()
        while (c?.moveToNext() == true) {
            ret.add(Mood(c))
        }
        c?.close()
        return@withContext ret
    }

    /**
     * Inserts five moods rated 5 down to 1, with names and colours from resources. When the stored
     * context is null, the names are stored as null.
     */
    suspend fun insertPredefinedMoods(year: Int) {
        withContext(Dispatchers.IO) {
            val s1 = context?.getString(R.string.predefined_very_good)
            val c1 = ColorUtils.getHexColor(context, R.color.predefined_very_good)
            insertMood(s1, c1, 5, year)

            val s2 = context?.getString(R.string.predefined_good)
            val c2 = ColorUtils.getHexColor(context, R.color.predefined_good)
            insertMood(s2, c2, 4, year)

            val s3 = context?.getString(R.string.predefined_regular)
            val c3 = ColorUtils.getHexColor(context, R.color.predefined_regular)
            insertMood(s3, c3, 3, year)

            val s4 = context?.getString(R.string.predefined_bad)
            val c4 = ColorUtils.getHexColor(context, R.color.predefined_bad)
            insertMood(s4, c4, 2, year)

            val s5 = context?.getString(R.string.predefined_very_bad)
            val c5 = ColorUtils.getHexColor(context, R.color.predefined_very_bad)
            insertMood(s5, c5, 1, year)
        }
    }

    /**
     * Returns the new row id, or -1 when no database handle was obtained or the insert fails.
     */
    suspend fun insertMood(name: String?, hexColor: String, rating: Int, year: Int) = withContext(Dispatchers.IO){
        val values = ContentValues()
        values.put("title", name)
        values.put("color", hexColor)
        values.put("rating", rating)
        mDb = mPixelsDbHelper.writableDatabase
        return@withContext mDb?.insert("moods" + year, null, values) ?: -1L
    }

    /**
     * Updates the row whose _id matches mood.id. With a null mood the argument becomes the text
     * "null" and every column is set to null.
     */
    suspend fun updateMood(mood: Mood?, year: Int) {
        withContext(Dispatchers.IO) {
            val values = ContentValues()
            values.put("title", mood?.name)
            values.put("color", mood?.hexColor)
            values.put("rating", mood?.rating)
            val whereArgs = arrayOf("${mood?.id}")
            mDb = mPixelsDbHelper.writableDatabase
            mDb?.update("moods" + year, values,
                    "_id = ?",
                    whereArgs)
        }
    }

    /**
     * Removes the mood and then its links, so days that used it lose that mood. Their other moods
     * and their notes stay.
     */
    suspend fun deleteMood(mood: Mood?, year: Int) {
        withContext(Dispatchers.IO) {
            val whereArgs = arrayOf("${mood?.id}")
            mDb = mPixelsDbHelper.writableDatabase
            // first delete the mood
            mDb?.delete("moods" + year,
                    "_id = ?", whereArgs)
            // delete all pixel associations of the mood
            mDb?.delete("pixels_moods_join" + year,
            "mood_id = ?", whereArgs)
        }
    }

    /**
     * Fetches the moods linked to one day. It has no dispatcher switch of its own, so it runs on
     * the caller's thread: IO when called from the suspend readers, the caller's own thread from
     * getPixelById.
     */
    private fun queryMoodsByPixelId(pixelId: Int, year: Int) : List<Mood>{
        val query = "SELECT * FROM moods${year} WHERE _id IN (SELECT mood_id FROM pixels_moods_join${year} WHERE pixel_id = $pixelId)"
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.rawQuery(query, null)
        val ret = ArrayList<Mood>()
        // With no links the loop is skipped and an empty list is returned.
        if ((c?.count ?: 0) > 0) {
            while (c?.moveToNext() == true) {
                ret.add(Mood(c))
            }
        }
        c?.close()
        return ret
    }

    /**
     * Checks the SQLite schema catalogue for a moods table of the given year. Runs synchronously
     * on the calling thread.
     */
    fun hasMoodsTable(year: Int): Boolean {
        val query = "SELECT name FROM sqlite_master WHERE type='table' AND name='moods$year'"
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.rawQuery(query, null)
        val ans = (c?.count ?: 0) > 0
        c?.close()
        return ans
    }

    /**
     * Checks only for the pixels table of the year. The moods and join tables are not checked
     * here.
     */
    fun hasTable(year: Int) : Boolean {
        val query = "SELECT name FROM sqlite_master WHERE type='table' AND name='pixels$year'"
        mDb = mPixelsDbHelper.readableDatabase
        val c = mDb?.rawQuery(query, null)
        val ans = (c?.count ?: 0) > 0
        c?.close()
        return ans
    }

    /**
     * Builds the year's three tables and then fills the day rows. The pixels table must exist
     * before preloadTable inserts into it.
     */
    suspend fun createTables(year: Int) = withContext(Dispatchers.IO){
        val createTableSql = PixelsDbHelper.getSqlCreatePixelsTable(year)
        val createMoodsTableSql = PixelsDbHelper.getSqlCreateMoodsTable(year)
        val createJoinTable = PixelsDbHelper.getSqlCreateJoinTable(year)
        mDb = mPixelsDbHelper.writableDatabase
        mDb?.execSQL(createTableSql)
        mDb?.execSQL(createMoodsTableSql)
        mDb?.execSQL(createJoinTable)
        // Preloads through the same writable handle that just created the tables.
        preloadTable(mDb, year)
    }

    /**
     * Inserts one row per day of the year, each holding that day's start in milliseconds as local
     * time.
     */
    private fun preloadTable(db: SQLiteDatabase?, year: Int) {
        val pixelsTableName = "pixels" + year // table name
        val calendar = Calendar.getInstance()
        // Clearing zeroes the time fields, so every stored date is local midnight rather than the
        // current time of day.
        calendar.clear()
        calendar.set(year, Calendar.JANUARY, 1)
        // one row per day of this year: 365, or 366 in a leap year
        val daysInYear = calendar.getActualMaximum(Calendar.DAY_OF_YEAR)
        // All inserts commit together; if one throws, endTransaction runs without the success flag
        // and every row is rolled back.
        db?.beginTransaction()
        try {
            for (x in 0 until daysInYear) {
                val values = ContentValues()
                values.put("date", calendar.timeInMillis)
                db?.insert(pixelsTableName, null, values)
                // Adding to DAY_OF_MONTH rolls over into the next month and year, so Jan 31 is
                // followed by Feb 1.
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }
            db?.setTransactionSuccessful()
        } finally {
            db?.endTransaction()
        }
    }

    companion object {

        /**
         * The single shared instance, created on the first getInstance call and kept for the rest
         * of the process.
         */
        private var sInstance: DatabaseManager? = null

        /**
         * Synchronized so that concurrent first calls create only one instance. Only the first
         * call's context is kept, as its application context; later contexts are ignored, and a
         * null first context stays null.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?) : DatabaseManager{
            if (sInstance == null) {
                sInstance = DatabaseManager(context?.applicationContext)
            }
            return sInstance!!
        }
    }
}
