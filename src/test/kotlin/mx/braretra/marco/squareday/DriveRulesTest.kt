/*
 * Checks Drive backup rules through DriveBackupHelper and the two image workers, using the
 * per-test Drive folder that DriveTestBase sets up. The first test backs up a database file whose
 * name holds a quote and a backslash, and restores it. It then backs the file up again while a
 * file of the same name sits outside the backup folder, to show that only the copy inside the
 * folder changes. The second test runs each worker through WorkManager and reads its final state:
 * missing input fails the work, while a Drive failure still succeeds and clears the day's Drive
 * fields.
 */
package mx.braretra.marco.squareday

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.api.client.http.FileContent
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import mx.braretra.marco.squareday.data.backup.DownloadImageWorker
import mx.braretra.marco.squareday.data.backup.DriveBackupHelper
import mx.braretra.marco.squareday.data.backup.UploadImageWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DriveRulesTest : DriveTestBase() {

    @Test
    fun backupFileIsFoundByEscapedNameAndUpdatedOnlyInItsFolder() {
        val helper = DriveBackupHelper(drive)
        // The apostrophe and backslash are the quote and escape characters of a Drive query
        // string, so a lookup by this name only matches if the helper escapes them.
        val local = File(tmp.newFolder("local"), "it's a \\ copy.db").apply { writeText("one") }
        runBlocking { helper.backupDbFile(local).await() }
        // single() fails the test if the first backup left no file, or more than one, in the
        // backup folder.
        val created = driveFiles("'${driveFolder().id}' in parents").single()
        val restored = File(tmp.newFolder("restored"), local.name)
        assertEquals(restored, runBlocking { helper.restoreDbFile(restored).await() })
        assertEquals("one", restored.readText())

        // This file of the same name is created with no parent, so it lies outside the backup
        // folder and the next backup must leave it alone.
        val outside = drive.files().create(com.google.api.services.drive.model.File().setName(local.name)
            .setMimeType("application/octet-stream"), FileContent("application/octet-stream", restored)).execute()
        local.writeText("two")
        runBlocking { helper.backupDbFile(local).await() }
        // The folder still holds only the first id, so the second backup updated that file in
        // place rather than creating another.
        assertEquals(listOf(created.id), driveFiles("'${driveFolder().id}' in parents").map { it.id })
        assertEquals("two", driveText(created.id))
        assertEquals("one", driveText(outside.id))
    }

    @Test
    fun workersFailWithoutInputAndClearDriveInfoWhenDriveFails() {
        val context = RuntimeEnvironment.getApplication()
        val workManager = WorkManager.getInstance(context)
        // Called with this test's Drive client before any worker is enqueued.
        DriveBackupHelper.getInstance(drive)
        // Enqueues one worker with the given Int inputs, blocks until WorkManager reports a
        // finished state, and returns that state.
        fun run(worker: Class<out androidx.work.ListenableWorker>, vararg input: Pair<String, Int>): WorkInfo.State {
            val request = OneTimeWorkRequest.Builder(worker).setInputData(workDataOf(*input)).build()
            workManager.enqueue(request)
            waitUntil { workManager.getWorkInfoById(request.id).get().state.isFinished }
            return workManager.getWorkInfoById(request.id).get().state
        }
        // The four cases below each lack pixel_id, year, or both, and each one fails.
        assertEquals(WorkInfo.State.FAILED, run(UploadImageWorker::class.java))
        assertEquals(WorkInfo.State.FAILED, run(UploadImageWorker::class.java, "pixel_id" to 1))
        assertEquals(WorkInfo.State.FAILED, run(DownloadImageWorker::class.java))
        assertEquals(WorkInfo.State.FAILED, run(DownloadImageWorker::class.java, "year" to year))

        // Drive has no file with this id and the image path doesn't exist, yet the download
        // succeeds and resets all four image fields to null or zero.
        savePixel(pixel(1).apply { imagePath = "/gone/day1.png"; imageDriveFileId = "no-such-id"; imageSize = 5; imageLastUpdated = 7 })
        assertEquals(WorkInfo.State.SUCCEEDED, run(DownloadImageWorker::class.java, "pixel_id" to 1, "year" to year))
        with(pixel(1)) { assertEquals(listOf(null, null, 0L, 0L), listOf(imagePath, imageDriveFileId, imageSize, imageLastUpdated)) }

        // With an empty Drive id and a broken Drive, the upload still succeeds, and the stored id
        // ends up null rather than empty.
        savePixel(pixel(1).apply { imagePath = "/gone/day1.png"; imageDriveFileId = "" })
        breakDrive()
        assertEquals(WorkInfo.State.SUCCEEDED, run(UploadImageWorker::class.java, "pixel_id" to 1, "year" to year))
        assertNull(pixel(1).imageDriveFileId)
    }
}
