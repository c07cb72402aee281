/*
 * Holds one day's entry: a note, an image's path, remote file id, size and last-update time, a
 * timestamp, an icon name and a list of moods. A Pixel is built either from the current row of a
 * database cursor, with the moods passed in separately, or rebuilt from a Parcel through CREATOR.
 * The Parcel constructor and writeToParcel must handle the same fields in the same order.
 */
package mx.braretra.marco.squareday.data.model

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable

data class Pixel(var id: Int,
                 var note: String?,
                 var imagePath: String?,
                 var imageDriveFileId: String?,
                 var imageSize: Long,
                 var imageLastUpdated: Long,
                 var timeInMillis: Long,
                 var iconName: String?,
                 var moods: List<Mood>) : Parcelable {

    /**
     * Reads values in exactly the order writeToParcel writes them. Moods starts as an empty
     * ArrayList and is filled afterwards, because the list is written last.
     */
    constructor(parcel: Parcel) : this(parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readString(),
            ArrayList<Mood>()) {
        // readList adds into the list it is given, which works only because moods was set to a
        // mutable ArrayList above.
        parcel.readList(moods, Mood::class.java.classLoader)
    }


    /**
     * Reads the cursor's current row by column name, so every named column must be in the query's
     * projection. timeInMillis comes from the "date" column, and the caller loads the moods.
     */
    constructor(cursor: Cursor, moods: List<Mood>) : this(
            cursor.getInt(cursor.getColumnIndex("_id")),
            cursor.getString(cursor.getColumnIndex("note")),
            cursor.getString(cursor.getColumnIndex("image_path")),
            cursor.getString(cursor.getColumnIndex("image_drive_file_id")),
            cursor.getLong(cursor.getColumnIndex("image_size")),
            cursor.getLong(cursor.getColumnIndex("image_last_updated")),
            cursor.getLong(cursor.getColumnIndex("date")),
            cursor.getString(cursor.getColumnIndex("icon_name")),
            moods)

    /**
     * The write order must match the Parcel constructor field for field, or values land in the
     * wrong properties on read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(note)
        parcel.writeString(imagePath)
        parcel.writeString(imageDriveFileId)
        parcel.writeLong(imageSize)
        parcel.writeLong(imageLastUpdated)
        parcel.writeLong(timeInMillis)
        parcel.writeString(iconName)
        parcel.writeList(moods)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static CREATOR field that Android looks up when it
     * unparcels a Pixel.
     */
    companion object CREATOR : Parcelable.Creator<Pixel> {
        override fun createFromParcel(parcel: Parcel): Pixel {
            return Pixel(parcel)
        }

        override fun newArray(size: Int): Array<Pixel?> {
            return arrayOfNulls(size)
        }
    }
}
