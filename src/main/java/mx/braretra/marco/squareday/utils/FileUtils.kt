/*
 * Formats byte counts and manages image files in the app's external Pictures/PixelYear folder. One
 * createImageFile variant makes a dated temp file. Another reads a picked content URI fully into
 * memory, using its queried size and display name, and pairs those bytes with a File of the same
 * name that is not yet created. copyByteArrayToFile can then write the bytes to it. The name-based
 * variant rejects names that resolve outside the album folder.
 */
package mx.braretra.marco.squareday.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileUtils {

    /**
     * The thresholds are strict, so exactly 1024 gives "1024 B" and 1536 gives "1.50 KB". The
     * default locale may print a decimal comma.
     */
    fun getFormattedFileSize(fileSize: Long): String {
        return when {
            fileSize == 0L -> "-"
            fileSize > 1024 * 1024 * 1024 -> String.format("%.2f GB", (fileSize / (1024.0f * 1024 * 1024)))
            fileSize > 1024 * 1024 -> String.format("%.2f MB", (fileSize / (1024.0f * 1024)))
            fileSize > 1024 -> String.format("%.2f KB", (fileSize / 1024.0f))
            else -> String.format("%d B", fileSize)
        }
    }

    /**
     * Returns false on a null argument or a failed write. Opening the stream sits outside the try,
     * so an open failure propagates as an exception.
     */
    fun copyByteArrayToFile(data: ByteArray?, imageFile: File?): Boolean {
        if (data != null && imageFile != null) {
            val fos = FileOutputStream(imageFile)
            try {
                fos.write(data)
            } catch (e: IOException) {
                return false
            } finally {
                fos.close()
            }
            return true
        }
        return false
    }

    /**
     * The prefix carries the yyyyMMdd date of time, with null formatted as epoch 0. createTempFile
     * inserts random characters before ".jpg" and creates the empty file.
     */
    @Throws(IOException::class)
    fun createImageFile(context: Context?, time: Long?): File =
        File.createTempFile(
            "PixelYear${SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date(time ?: 0))}_",
            ".jpg",
            File("${context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/PixelYear").also {
                // The folder must exist before createTempFile runs. A null context makes the path
                // start with "null".
                it.mkdirs()
            })

    fun createImageFile(context: Context?, data: Intent?): Pair<ByteArray, File> {
        val uri = Uri.parse(data?.dataString)
        val fileSize = getFileSize(context, uri)
        val fileName = getFileName(context, uri)
        val stream = context?.contentResolver?.openInputStream(uri)
        // The size comes from the provider's SIZE column, truncated to Int, and is 0 if the query
        // fails. If the stream is null, the array stays zero-filled.
        val imageBytes = ByteArray(fileSize)
        stream?.use {
            // A read may return fewer bytes than asked for, so it repeats until the buffer is full
            // or the stream ends.
            var read = 0
            while (read < fileSize) {
                val count = it.read(imageBytes, read, fileSize - read)
                if (count < 0) break
                read += count
            }
        }
        // The display name is passed through the path check below, which throws IOException for an
        // escaping name.
        return Pair(imageBytes, createImageFile(context, fileName))
    }

    @Throws(IOException::class)
    fun createImageFile(context: Context?, fileName: String): File {
        val albumDir = File("${context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/PixelYear")
        albumDir.mkdirs()
        val file = File(albumDir, fileName)
        // Canonical paths resolve ".." and links. For example, "../x.jpg" resolves to
        // Pictures/x.jpg, which lies outside the album folder and so throws.
        val base = albumDir.canonicalFile
        val target = file.canonicalFile
        if (target != base && !target.path.startsWith(base.path + File.separator)) {
            throw IOException("Invalid file name: $fileName")
        }
        return file
    }

    @SuppressLint("Range")
    private fun getFileSize(context: Context?, uri: Uri) =
        getCursorFromUri(context, uri)?.use {
            // Reads the SIZE column of the first row. use closes the cursor, and a null cursor
            // falls through to 0.
            val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
            it.moveToFirst()
            it.getLong(sizeIndex)
        }?.toInt() ?: 0

    @SuppressLint("Range")
    private fun getFileName(context: Context?, uri: Uri) =
        getCursorFromUri(context, uri)?.use {
            val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            it.moveToFirst()
            val name: String = it.getString(nameIndex)
            name
        } ?: ""

    /**
     * A null projection returns all columns. A null context yields a null cursor.
     */
    private fun getCursorFromUri(context: Context?, uri: Uri) =
        context?.contentResolver?.query(uri, null, null, null, null)
}
