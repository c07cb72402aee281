/*
 * Color helpers: converting a color resource to "#RRGGBB", generating up to six nearby shades of a
 * color, and building a fixed palette. getSimilarColors steps all three channels together by 20
 * per step, from -3 to +3, and repairs shades that leave the 0..255 range or repeat. Callers get a
 * sorted set of variants that excludes the input. getPaletteColors builds its list on
 * Dispatchers.IO and needs the Context only for the localized labels.
 */
package mx.braretra.marco.squareday.utils

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorRes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mx.braretra.marco.squareday.R
import mx.braretra.marco.squareday.data.model.PaletteColor

object ColorUtils {

    /**
     * For a resource string in "#AARRGGBB" form, substring(3) drops the "#" and the two alpha
     * digits, so "#FF4CAF50" becomes "#4CAF50".
     */
    fun getHexColor(context: Context?, @ColorRes colorRes: Int): String {
        val colorString = context?.resources?.getString(colorRes)
        return "#" + colorString?.substring(3)
    }

    fun getSimilarColors(color: String): Array<String> {
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so the
        // input must be "#RRGGBB", "#AARRGGBB" or a named color.
        val parsedColor = Color.parseColor(color)
        val red = Color.red(parsedColor)
        val green = Color.green(parsedColor)
        val blue = Color.blue(parsedColor)
        // Keyed by hex string so duplicate shades collapse into one entry; the Boolean value is
        // never false.
        val mapColors = HashMap<String, Boolean>()
        // The input is keyed in the upper-case "#RRGGBB" form the shades are written in.
        val key = String.format("#%06X", 0xFFFFFF and parsedColor)
        mapColors[key] = true
        // Example for "#4CAF50" (76, 175, 80): i = -3 gives (16, 115, 20) and i = 3 gives (136,
        // 235, 140). Every step stays in range, so six shades come back.
        for (i in -3..3) {
            // Shifted channels outside 0..255 fall back to the original channel value
            val shiftedR = red + 20 * i
            var r = if (shiftedR < 0 || shiftedR > 255) red else shiftedR
            val shiftedG = green + 20 * i
            var g = if (shiftedG < 0 || shiftedG > 255) green else shiftedG
            val shiftedB = blue + 20 * i
            var b = if (shiftedB < 0 || shiftedB > 255) blue else shiftedB
            // Packs the channels into 0xRRGGBB, so (244, 87, 74) becomes 0xF4574A.
            val c = r shl 16 or (g shl 8) or b
            var hex = String.format("#%06X", 0xFFFFFF and c)
            // A clamped shade can equal one already stored. In that case each out-of-range channel
            // is moved to 20 × (i + 7) above, or 20 × (7 − i) below, its value. For "#FFFFFF" at i
            // = 1, every channel reaches 275 and the fallback gives the input again; the retry
            // then yields 255 − 120 = 135, so "#878787".
            if (mapColors[hex] != null) {
                if (shiftedR < 0) r = red + 20 * (i + 7)
                if (shiftedR > 255) r = red - 20 * (7 - i)
                if (shiftedG < 0) g = green + 20 * (i + 7)
                if (shiftedG > 255) g = green - 20 * (7 - i)
                if (shiftedB < 0) b = blue + 20 * (i + 7)
                if (shiftedB > 255) b = blue - 20 * (7 - i)
                val c2 = r shl 16 or (g shl 8) or b
                hex = String.format("#%06X", 0xFFFFFF and c2)
            }
            // The map acts as a set: a hex that still collides after the retry is stored once, so
            // fewer than six shades may come back.
            mapColors[hex] = true
        }
        // The i = 0 shade is the input itself, so a lower-case or alpha form of color is removed
        // too.
        mapColors.remove(key)
        val array = mapColors.keys.toTypedArray()
        // Fixed-width upper-case hex sorts the same as the numeric RRGGBB value, because digits
        // come before letters. For "#4CAF50" the i = -3 shade, "#107314", comes first.
        array.sort()
        return array
    }

    /**
     * Built on Dispatchers.IO; returns 19 hues in a fixed order, each with four shades.
     * PaletteColor takes m300 before m500, m700 and m900.
     */
    suspend fun getPaletteColors(context: Context): List<PaletteColor> {
        return withContext(Dispatchers.IO) {
            val list = ArrayList<PaletteColor>()

            // The five vars are reassigned for each hue and passed to PaletteColor right away, so
            // each entry holds the values set just above it, and the order of the blocks is the
            // order of the list.
            var label: String = context.getString(R.string.palette_color_red)
            var m500 = "#F44336"
            var m700 = "#d32f2f"
            var m900 = "#b71c1c"
            // Hex strings keep the case they are written in: upper case for red and lower case for
            // every other hue.
            var m300 = "#E57373"
            var paletteColor = PaletteColor(label, m300, m500, m700, m900)
            list.add(paletteColor)

            label = context.getString(R.string.palette_color_pink)
            m500 = "#e91e63"
            m700 = "#c2185b"
            m900 = "#880e4f"
            m300 = "#f06292"
            paletteColor = PaletteColor(label, m300, m500, m700, m900)
            list.add(paletteColor)

            label = context.getString(R.string.palette_color_purple)
            m500 = "#9c27b0"
            m700 = "#7b1fa2"
            m900 = "#4a148c"
            m300 = "#ba68c8"
            paletteColor = PaletteColor(label, m300, m500, m700, m900)
            list.add(paletteColor)

            label = context.getString(R.string.palette_color_deep_purple)
            m500 = "#673ab7"
            m700 = "#512da8"
            m900 = "#311b92"
            m300 = "#9575cd"
            paletteColor = PaletteColor(label, m300, m500, m700, m900)
            list.add(paletteColor)

            label = context.getString(R.string.palette_color_indigo)
            m500 = "#3f51b5"
            m700 = "#303f9f"
            m900 = "#1a237e"
            m300 = "#7986cb"
            paletteColor = PaletteColor(label, m300, m500, m700, m900)
            list.add(paletteColor)

            label = context.getString(R.string.palette_color_blue)
            m500 = "#2196f3"
            m700 = "#1976d2"
            m900 = "#0d47a1"
            m300 = "#64b5f6"
            paletteColor = PaletteColor(label, m300, m500, m700, m900)
            list.add(paletteColor)

            label = context.getString(R.string.palette_color_light_blue)
            m500 = "#03a9f4"
            m700 = "#0288d1"
            m900 = "#01579b"
            m300 = "#4fc3f7"
            paletteColor = PaletteColor(label, m300, m500, m700, m900)
            list.add(paletteColor)

            label = context.getString(R.string.palette_color_cyan)
            m500 = "#00bcd4"
            m700 = "#0097a7"
            m900 = "#006064"
            m300 = "#4dd0e1"
            paletteColor = PaletteColor(label, m300, m500, m700, m900)
            list.add(paletteColor)

            label = context.getString(R.string.palette_color_teal)
            m500 = "#009688"
            m700 = "#00796b"
            m900 = "#004d40"
            m300 = "#4db6ac"
            paletteColor = PaletteColor(label, m300, m500, m700, m900)
            list.add(paletteColor)

            label = context.getString(R.string.palette_color_green)
            m500 = "#4caf50"
            m700 = "#388e3c"
            m900 = "#1b5e20"
            m300 = "#81c784"
            paletteColor = PaletteColor(label, m300, m500, m700, m900)
            list.add(paletteColor)

            label = context.getString(R.string.palette_color_light_green)
            m500 = "#8bc34a"
            m700 = "#689f38"
            m900 = "#33691e"
            m300 = "#aed581"
            paletteColor = PaletteColor(label, m300, m500, m700, m900)
            list.add(paletteColor)

            label = context.getString(R.string.palette_color_lime)
            m500 = "#cddc39"
            m700 = "#afb42b"
            m900 = "#827717"
            m300 = "#dce775"
            paletteColor = PaletteColor(label, m300, m500, m700, m900)
            list.add(paletteColor)

            label = context.getString(R.string.palette_color_yellow)
            m500 = "#ffeb3b"
            m700 = "#fbc02d"
            m900 = "#f57f17"
            m300 = "#fff176"
            paletteColor = PaletteColor(label, m300, m500, m700, m900)
            list.add(paletteColor)

            label = context.getString(R.string.palette_color_amber)
            m500 = "#ffc107"
            m700 = "#ffa000"
            m900 = "#ff6f00"
            m300 = "#ffd54f"
            paletteColor = PaletteColor(label, m300, m500, m700, m900)
            list.add(paletteColor)

            label = context.getString(R.string.palette_color_orange)
            m500 = "#ff9800"
            m700 = "#f57c00"
            m900 = "#e65100"
            m300 = "#ffb74d"
            paletteColor = PaletteColor(label, m300, m500, m700, m900)
            list.add(paletteColor)

            label = context.getString(R.string.palette_color_deep_orange)
            m500 = "#ff5722"
            m700 = "#e64a19"
            m900 = "#bf360c"
            m300 = "#ff8a65"
            paletteColor = PaletteColor(label, m300, m500, m700, m900)
            list.add(paletteColor)

            label = context.getString(R.string.palette_color_brown)
            m500 = "#795548"
            m700 = "#5d4037"
            m900 = "#3e2723"
            m300 = "#a1887f"
            paletteColor = PaletteColor(label, m300, m500, m700, m900)
            list.add(paletteColor)

            label = context.getString(R.string.palette_color_grey)
            m500 = "#9e9e9e"
            m700 = "#616161"
            m900 = "#212121"
            m300 = "#e0e0e0"
            paletteColor = PaletteColor(label, m300, m500, m700, m900)
            list.add(paletteColor)

            label = context.getString(R.string.palette_color_blue_grey)
            m500 = "#607d8b"
            m700 = "#455a64"
            m900 = "#263238"
            m300 = "#90a4ae"
            paletteColor = PaletteColor(label, m300, m500, m700, m900)
            list.add(paletteColor)

            // Becomes the result of withContext, which the function returns in turn; each call
            // builds a fresh ArrayList.
            return@withContext list
        }
    }
}
