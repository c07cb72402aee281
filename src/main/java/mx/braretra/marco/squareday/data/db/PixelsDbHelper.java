/*
 * Creates and migrates a SQLite database that keeps a separate set of three tables for each year:
 * one row per calendar day, mood definitions, and a join table that links days to moods. On first
 * creation, onCreate builds the current year's tables from the shared getSqlCreate builders and
 * fills the day table with one row per date. Late in the year it repeats this for the next year.
 * onUpgrade walks each year from Constants.INITIAL_YEAR to the current year and rewrites any
 * existing day table into the current layout, all inside one transaction.
 */
package mx.braretra.marco.squareday.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;

import mx.braretra.marco.squareday.utils.Constants;

public class PixelsDbHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 9;

    public static final String DATABASE_NAME = "pixels.db";
    private static final String TAG = "DbHelper";


    PixelsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        // Get the current year, and a calendar object for later on
        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        int currentMonth = cal.get(Calendar.MONTH);
        cal.clear(); //Clear the time part of the calendar object including year

        // Create a table for the current year
        cal.set(currentYear, Calendar.JANUARY, 1);
        // The tables must exist before preloadDatabase inserts into them. cal now holds local
        // midnight on January 1, so every stored date is a midnight timestamp.
        String sqlCreatePixels = getSqlCreatePixelsTable(currentYear);
        String sqlCreateMoods = getSqlCreateMoodsTable(currentYear);
        String sqlCreateJoin = getSqlCreateJoinTable(currentYear);
        db.execSQL(sqlCreatePixels);
        db.execSQL(sqlCreateMoods);
        db.execSQL(sqlCreateJoin);

        preloadDatabase(db, cal);


        // If we are beyond October create a table for next year
        if (currentMonth >= Calendar.NOVEMBER) {
            // Calendar months count from 0, so this runs only in November and December. A file
            // created in December 2023 gets tables for 2023 with 365 rows and for 2024 with 366
            // rows.
            int nextYear = currentYear + 1;
            sqlCreatePixels = getSqlCreatePixelsTable(nextYear);
            sqlCreateMoods = getSqlCreateMoodsTable(nextYear);
            sqlCreateJoin = getSqlCreateJoinTable(nextYear);
            db.execSQL(sqlCreatePixels);
            db.execSQL(sqlCreateMoods);
            db.execSQL(sqlCreateJoin);

            // Preload the database with one record for each day of the year
            cal.set(nextYear, Calendar.JANUARY, 1);
            preloadDatabase(db, cal);
        }

    }


    /**
     * Builds the CREATE statement for one year's join table; year 2024 gives
     * pixels_moods_join2024. pixel_id and mood_id hold row ids of the day and mood tables, with no
     * foreign key constraint.
     */
    static String getSqlCreateJoinTable(int year) {
        return "CREATE TABLE " + PixelsContract.JoinTableEntry.TABLE_NAME + year +
                " (" + PixelsContract.JoinTableEntry._ID + " INTEGER PRIMARY KEY" + " AUTOINCREMENT" + ", " +
                PixelsContract.JoinTableEntry.COLUMN_PIXEL_ID + " INTEGER, " +
                PixelsContract.JoinTableEntry.COLUMN_MOOD_ID + " INTEGER );";
    }


    static String getSqlCreateMoodsTable(int year) {
        return "CREATE TABLE " + PixelsContract.MoodsEntry.TABLE_NAME + year +
                " (" + PixelsContract.MoodsEntry._ID + " INTEGER PRIMARY KEY" + " AUTOINCREMENT" + ", " +
                PixelsContract.MoodsEntry.COLUMN_HEX_COLOR + " TEXT, " +
                PixelsContract.MoodsEntry.COLUMN_RATING + " INTEGER, " +
                PixelsContract.MoodsEntry.COLUMN_NAME + " TEXT );";
    }

    /**
     * date is the only NOT NULL column and holds epoch milliseconds. Preloaded rows leave every
     * other column NULL.
     */
    static String getSqlCreatePixelsTable(int year) {
        return "CREATE TABLE " + PixelsContract.PixelsEntry.TABLE_NAME + year +
                " (" + PixelsContract.PixelsEntry._ID + " INTEGER PRIMARY KEY" + " AUTOINCREMENT" + ", " +
                PixelsContract.PixelsEntry.COLUMN_DATE + " INTEGER NOT NULL, " +
                PixelsContract.PixelsEntry.COLUMN_NOTE + " TEXT, " +
                PixelsContract.PixelsEntry.COLUMN_IMAGE_PATH + " TEXT, " +
                PixelsContract.PixelsEntry.COLUMN_IMAGE_DRIVE_FILE_ID + " TEXT, " +
                PixelsContract.PixelsEntry.COLUMN_IMAGE_SIZE + " INTEGER, " +
                PixelsContract.PixelsEntry.COLUMN_IMAGE_LAST_UPDATED + " INTEGER, " +
                PixelsContract.PixelsEntry.COLUMN_ICON + " TEXT );";
    }


    /**
     * If any statement throws, setTransactionSuccessful is skipped, so endTransaction in the
     * finally block rolls back every year's changes together.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        db.beginTransaction();
        try {
            String sql;
            for (int year = Constants.INITIAL_YEAR; year <= currentYear; year++) {
                if (hasTable(db, year)) {
                    sql = getSqlCreateJoinTable(year);
                    db.execSQL(sql);

                    sql = "CREATE TABLE new_pixels" + year + " (" +
                            PixelsContract.PixelsEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            PixelsContract.PixelsEntry.COLUMN_DATE + " INTEGER NOT NULL, " +
                            PixelsContract.PixelsEntry.COLUMN_NOTE + " TEXT, " +
                            PixelsContract.PixelsEntry.COLUMN_IMAGE_PATH + " TEXT, " +
                            PixelsContract.PixelsEntry.COLUMN_IMAGE_DRIVE_FILE_ID + " TEXT, " +
                            PixelsContract.PixelsEntry.COLUMN_IMAGE_SIZE + " INTEGER, " +
                            PixelsContract.PixelsEntry.COLUMN_IMAGE_LAST_UPDATED + " INTEGER, " +
                            PixelsContract.PixelsEntry.COLUMN_ICON + " TEXT );";
                    db.execSQL(sql);

                    // Each non-null value in the old color column becomes a join row keyed by that
                    // day's _id, so the old color is read as a mood id. This must run before the
                    // drop below.
                    sql = "INSERT INTO pixels_moods_join" + year +
                            " (" + PixelsContract.JoinTableEntry.COLUMN_PIXEL_ID + ", " +
                            PixelsContract.JoinTableEntry.COLUMN_MOOD_ID + ") SELECT _id, color" +
                            " FROM pixels" + year + " WHERE color IS NOT NULL;";
                    db.execSQL(sql);

                    // Copies each day into the new layout, renaming description to note and image
                    // to image_path. Keeping _id preserves the pixel ids that the join rows just
                    // recorded. The Drive id, size and update time start as NULL.
                    sql = "INSERT INTO new_pixels" + year +
                            " (_id, date, note, image_path, icon_name) " +
                            "SELECT _id, date, description, image, icon_name FROM pixels" + year + ";";
                    db.execSQL(sql);

                    // The drop and rename come after both copies because both copies read the old
                    // table. Afterwards the new table serves under the old name.
                    sql = "DROP TABLE pixels" + year + ";";
                    db.execSQL(sql);

                    sql = "ALTER TABLE new_pixels" + year + " RENAME TO pixels" + year + ";";
                    db.execSQL(sql);

                    // Existing mood rows are kept and gain a rating column set to NULL.
                    sql = "ALTER TABLE " + "moods" + year +
                            " ADD COLUMN " + PixelsContract.MoodsEntry.COLUMN_RATING + " INTEGER;";
                    db.execSQL(sql);
                }
            }
            Log.i(TAG, "Transaction successful");
            db.setTransactionSuccessful();
        } finally {
            Log.i(TAG, "Transaction end");
            db.endTransaction();
        }
    }

    /**
     * Reports whether pixels plus the year is listed as a table in sqlite_master, by counting the
     * matching rows.
     */
    private boolean hasTable(SQLiteDatabase db, int year) {
        String tableName = "pixels" + year;
        String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + tableName + "'";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }


    /**
     * Inserts one row per day of cal's year, 365 or 366. Leaves cal one day past the last row.
     */
    private void preloadDatabase(SQLiteDatabase db, Calendar cal) {
        int year = cal.get(Calendar.YEAR);
        // getActualMaximum gives 366 for a leap year such as 2024 and 365 otherwise.
        int daysInYear = cal.getActualMaximum(Calendar.DAY_OF_YEAR);

        db.beginTransaction();
        try {
            for (int day = 0; day < daysInYear; day++) {
                ContentValues values = new ContentValues();
                values.put(PixelsContract.PixelsEntry.COLUMN_DATE, cal.getTimeInMillis());
                db.insert(PixelsContract.PixelsEntry.TABLE_NAME + year, null, values);
                // Adding a calendar day keeps each row at local midnight even across
                // daylight-saving changes, where adding a fixed 24 hours would drift.
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


}
