/*
 * Holds a mood's id, name, hex color and rating, and can be read from a database row or passed
 * through a Parcel. The fields go into the Parcel in constructor order (id, name, color, rating),
 * and the Parcel constructor reads them back in that same order.
 */
package mx.braretra.marco.squareday.data.model

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable

data class Mood(var id: Int,
                var name: String,
                var hexColor: String,
                var rating: Int) : Parcelable {

    /**
     * Reads must follow writeToParcel's order exactly, and a null string comes back as an empty
     * one, so the fields never hold null.
     */
    constructor(parcel: Parcel) : this(parcel.readInt(),
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readInt())

    /**
     * Reads the moods<year> columns; a joined row may carry more columns beside them.
     */
    constructor(cursor: Cursor) : this(
            cursor.getInt(cursor.getColumnIndex("_id")),
            cursor.getString(cursor.getColumnIndex("title")),
            cursor.getString(cursor.getColumnIndex("color")),
            cursor.getInt(cursor.getColumnIndex("rating")))

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(hexColor)
        parcel.writeInt(rating)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcelable needs this companion to be named CREATOR, so Parcels can rebuild moods and mood
     * arrays.
     */
    companion object CREATOR : Parcelable.Creator<Mood> {
        override fun createFromParcel(parcel: Parcel): Mood {
            return Mood(parcel)
        }

        override fun newArray(size: Int): Array<Mood?> {
            return arrayOfNulls(size)
        }
    }
}
