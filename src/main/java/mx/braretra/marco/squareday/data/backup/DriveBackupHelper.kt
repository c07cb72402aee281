/*
 * Backs up a database file and per-Pixel images to Google Drive and restores them, running each
 * operation as a Task on the helper's own single-thread executor. Each backup first finds a Drive
 * folder by name, creating it when none exists, and then uploads into it. A database backup
 * updates a same-named file already in that folder, while an image backup always creates a new
 * file and writes the new file's id and modification time back onto the Pixel. A database restore
 * searches by file name, and an image restore downloads by the Drive id stored on the Pixel. The
 * companion keeps one shared instance, built from the first non-null Drive service it is given.
 */
package mx.braretra.marco.squareday.data.backup

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.api.client.http.FileContent
import com.google.api.services.drive.Drive
import mx.braretra.marco.squareday.data.model.Pixel
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class DriveBackupHelper(private val mDriveService: Drive) {

    /**
     * One worker thread, so tasks submitted to this helper run one at a time in submission order,
     * and a restore queued after a backup sees that backup's result on Drive.
     */
    private val mExecutor: Executor = Executors.newSingleThreadExecutor()

    /**
     * Searches the whole drive space by name, not only the backup folder, and writes the match
     * into the given local file. The task result is that same file, or null when nothing matches.
     */
    fun restoreDbFile(file: java.io.File): Task<java.io.File> {
        return Tasks.call(mExecutor, Callable {
                val fileList = mDriveService.files().list()
                        .setQ("mimeType='application/octet-stream' and name = '${escapeQueryValue(file.name)}'")
                        .setSpaces("drive")
                        .setFields("files(id, name, size, modifiedTime)")
                        .execute()
                // Returning here, before any stream is opened, leaves an existing local file
                // untouched when no backup exists.
                if (fileList.files.size == 0) {
                    return@Callable null
                }
                // When several files share the name, the first one in the order Drive returned is
                // used.
                val uniqueFile: com.google.api.services.drive.model.File = fileList.files[0]
                val fileId: String = uniqueFile.id
                val outputStream: OutputStream = FileOutputStream(file)
                // use closes the stream even if the download throws. Opening FileOutputStream has
                // already truncated the local file by this point.
                outputStream.use { mDriveService.files().get(fileId).executeMediaAndDownloadTo(it) }
                return@Callable file
        })
    }

    fun restoreImage(pixel: Pixel, storageDir: java.io.File): Task<Pixel> {
        return Tasks.call(mExecutor, Callable {
            // Only the last path segment is kept, so a path such as "/a/b/img_1.jpg" restores to
            // storageDir/img_1.jpg.
            val fileName = java.io.File(pixel.imagePath ?: "").name
            val file = java.io.File(storageDir, fileName)
            Log.i(TAG, "Restoring $fileName")
            Log.i(TAG, "Downloading ${pixel.imageDriveFileId}")
            val outputStream: OutputStream = FileOutputStream(file)
            outputStream.use { mDriveService.files().get(pixel.imageDriveFileId).executeMediaAndDownloadTo(it) }
            // The Pixel is changed in place to point at the restored copy, and that same object is
            // the task result.
            pixel.imagePath = file.absolutePath
            return@Callable pixel
        })
    }

    fun backupDbFile(file: java.io.File): Task<com.google.api.services.drive.model.File?> {
        return Tasks.call(mExecutor, Callable {
                    val folderId: String
                    val fileList = mDriveService.files().list()
                            .setQ("mimeType='application/vnd.google-apps.folder' and name = '$FOLDER_NAME'")
                            .setSpaces("drive")
                            .setFields("files(id, name)")
                            .execute()
                    // The first folder with the name is reused. Otherwise a folder is created, so
                    // later backups find it by the same query.
                    folderId = if (fileList.files.size == 0) {
                        val folderMetadata = com.google.api.services.drive.model.File()
                                .setName(FOLDER_NAME)
                                .setMimeType("application/vnd.google-apps.folder")
                        val folder = mDriveService.files().create(folderMetadata)
                                .setFields("id")
                                .execute() ?: throw java.io.IOException("Null result when requesting folder creation.")
                        folder.id
                    } else {
                        val uniqueFile: com.google.api.services.drive.model.File = fileList.files[0]
                        uniqueFile.id
                    }
                    val fileName = file.name
                    // The search is limited to the backup folder, so same-named files elsewhere
                    // are ignored here, although restoreDbFile would still find them.
                    val existingFiles = mDriveService.files().list()
                            .setQ("mimeType='application/octet-stream' and name = '${escapeQueryValue(fileName)}' and '$folderId' in parents")
                            .setSpaces("drive")
                            .setFields("files(id, name, size, modifiedTime)")
                            .execute()
                    if (existingFiles.files.size == 0) {
                        val fileMetadata = com.google.api.services.drive.model.File()
                                .setParents(listOf(folderId))
                                .setMimeType("application/octet-stream")
                                .setName(fileName)
                        val mediaContent = FileContent("application/octet-stream", file)
                        // First backup: creates the file inside the folder and returns it with
                        // Drive's default fields.
                        return@Callable mDriveService.files().create(fileMetadata, mediaContent).execute()
                                ?: throw java.io.IOException("Null result when requesting file creation.")
                    } else {
                        // Later backups overwrite the content of the first match by its id, so
                        // repeated backups keep a single file instead of adding copies.
                        val uniqueFile = existingFiles.files[0]
                        val fileMetadata = com.google.api.services.drive.model.File()
                                .setParents(uniqueFile.parents)
                                .setMimeType("application/octet-stream")
                                .setName(fileName)
                        val mediaContent = FileContent("application/octet-stream", file)
                        return@Callable mDriveService.files().update(uniqueFile.id, fileMetadata, mediaContent)
                                .setFields("id, name, size, modifiedTime")
                                .execute()
                    }
                })
    }

    /**
     * Creates a new Drive file on every call, with no check for an earlier upload, so backing up
     * the same Pixel twice leaves two files.
     */
    fun backupImage(pixel: Pixel) : Task<Pixel> {
        return Tasks.call(mExecutor, Callable {
            val folderId: String
            val fileList = mDriveService.files().list()
                    .setQ("mimeType='application/vnd.google-apps.folder' and name = '$FOLDER_NAME'")
                    .setSpaces("drive")
                    .setFields("files(id, name)")
                    .execute()
            folderId = if (fileList.files.size == 0) {
                val folderMetadata = com.google.api.services.drive.model.File()
                        .setName(FOLDER_NAME)
                        .setMimeType("application/vnd.google-apps.folder")
                val folder = mDriveService.files().create(folderMetadata)
                        .setFields("id")
                        .execute() ?: throw java.io.IOException("Null result when requesting folder creation.")
                folder.id
            } else {
                val uniqueFile: com.google.api.services.drive.model.File = fileList.files[0]
                uniqueFile.id
            }
            val file = java.io.File(pixel.imagePath ?: "")
            val fileName = file.name
            Log.i(TAG, "Uploading $fileName")
            val fileMetadata = com.google.api.services.drive.model.File()
                    .setParents(listOf(folderId))
                    .setMimeType("image/*")
                    .setName(fileName)
            val mediaContent = FileContent("image/*", file)
            val resultFile = mDriveService.files().create(fileMetadata, mediaContent)
                    .setFields("id, name, size, modifiedTime")
                    .execute() ?: throw java.io.IOException("Null result when requesting image creation.")
            // DateTime.value is milliseconds since the epoch, so imageLastUpdated stores Drive's
            // modification time in that unit.
            pixel.imageDriveFileId = resultFile.id
            pixel.imageLastUpdated = resultFile.modifiedTime.value
            return@Callable pixel
        })
    }

    companion object {

        private const val TAG = "BackupHelper"
        private const val FOLDER_NAME = "PixelYearBackup"

        /**
         * Gets the DriveBackupHelper singleton.
         *
         * @param service Active Drive Service.
         * @return the shared instance, or null if none exists yet and no service was given
         */
        @JvmStatic
        @Synchronized
        fun getInstance(service: Drive?): DriveBackupHelper? {
            // @Synchronized keeps concurrent first calls from building two instances. After the
            // first creation, any service passed in is ignored.
            if (sInstance == null && service != null) {
                sInstance = DriveBackupHelper(service)
            }
            return sInstance
        }

        /** Escapes a value for use inside a quoted Drive query string. */
        private fun escapeQueryValue(value: String): String =
                value.replace("\\", "\\\\").replace("'", "\\'")

        /**
         * Set once by getInstance and kept for the life of the process.
         */
        private var sInstance: DriveBackupHelper? = null
    }
}
