/*
 * Reads and writes app settings in one private SharedPreferences file whose name, like each key,
 * comes from string resources, so every call needs a Context. Each setter opens the file, stores
 * one value and calls apply(); each getter returns a fixed default when its key is absent. The
 * stored values are a backup file size, a modified time, the displayed year and three boolean
 * display flags.
 */
package mx.braretra.marco.squareday.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import mx.braretra.marco.squareday.R;

public class PreferencesUtil {

	public static void setBackupFileSize(Context context, long size) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		editor.putLong(context.getString(R.string.file_size_key), size);
		// apply() updates the in-memory values at once and writes to disk in the background, so a
		// getter called right after sees the new size.
		editor.apply();
	}

	public static long getBackupFileSize(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		// Returns 0 when no size has been stored yet.
		return sharedPref.getLong(context.getString(R.string.file_size_key), 0L);
	}

	public static void setModifiedTime(Context context, long millis) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		editor.putLong(context.getString(R.string.modified_time_key), millis);
		editor.apply();
	}

	public static long getModifiedTime(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		// The -1 default marks that no time was ever stored, which keeps it apart from a stored
		// value of 0.
		return sharedPref.getLong(context.getString(R.string.modified_time_key), -1L);
	}

	public static void setDisplayedYear(Context context, int year) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(context.getString(R.string.displayed_year_key), year);
		editor.apply();
	}

	public static int getDisplayedYear(Context context) {
		// The current year is read on every call but used only when no year has been saved, so a
		// saved year always wins.
		Calendar c = Calendar.getInstance();
		int currentYear = c.get(Calendar.YEAR);

		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		return sharedPref.getInt(context.getString(R.string.displayed_year_key), currentYear);
	}

	public static boolean showNoteIndicator(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		// All three display flags default to false, so their indicators stay hidden until a setter
		// stores true.
		return sharedPref.getBoolean(context.getString(R.string.show_note_icon), false);
	}

	public static void setShowNoteIndicator(Context context, Boolean showNoteIcon) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		// The boxed Boolean is unboxed by putBoolean, so a null argument throws a
		// NullPointerException.
		editor.putBoolean(context.getString(R.string.show_note_icon), showNoteIcon);
		editor.apply();
	}

	public static void setShowPhotoIndicator(Context context, Boolean showPhotoIcon) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		// Setter and getter must use the same key resource; with a different key the getter would
		// return its false default.
		editor.putBoolean(context.getString(R.string.show_photo_indicator), showPhotoIcon);
		editor.apply();
	}

	public static boolean showPhotoIndicator(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		return sharedPref.getBoolean(context.getString(R.string.show_photo_indicator), false);
	}

	public static void setShowIcon(Context context, Boolean showIcon) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		// This key is separate from the note and photo keys, so each of the three flags is set on
		// its own.
		editor.putBoolean(context.getString(R.string.show_pixel_icon), showIcon);
		editor.apply();
	}

	public static boolean showIcon(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		return sharedPref.getBoolean(context.getString(R.string.show_pixel_icon), false);
	}
}
