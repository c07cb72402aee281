/*
 * Holds the table and column names for three tables kept per year: days, moods, and a join table
 * that links day rows to mood rows.
 */
package mx.braretra.marco.squareday.data.db;

import android.provider.BaseColumns;

public class PixelsContract {

    /* Inner class that defines the table contents */
    public static final class PixelsEntry implements BaseColumns {
        /**
         * Only a prefix: the real tables add the year, as in pixels2024. It stays package-private,
         * so only this package builds those names.
         */
        static final String TABLE_NAME = "pixels";
        public static final String COLUMN_NOTE = "note";
        public static final String COLUMN_ICON = "icon_name";
        public static final String COLUMN_IMAGE_PATH = "image_path";
        public static final String COLUMN_IMAGE_DRIVE_FILE_ID = "image_drive_file_id";
        public static final String COLUMN_IMAGE_LAST_UPDATED = "image_last_updated";
        public static final String COLUMN_IMAGE_SIZE = "image_size";
        public static final String COLUMN_DATE = "date";
    }


    public static final class JoinTableEntry implements BaseColumns {
        static final String TABLE_NAME = "pixels_moods_join";
        public static final String COLUMN_PIXEL_ID = "pixel_id";
        public static final String COLUMN_MOOD_ID = "mood_id";
    }


    public static final class MoodsEntry implements BaseColumns {
        static final String TABLE_NAME = "moods";
        public static final String COLUMN_RATING = "rating";
        /**
         * Maps to the column named color, which holds the mood's color text.
         */
        public static final String COLUMN_HEX_COLOR = "color";
        public static final String COLUMN_NAME = "title";
    }
}
