// Stand-in for kotlin-android-extensions (retired compiler plugin): the view ids of layout activity_backup that BackupActivity uses.
package kotlinx.android.synthetic.main.activity_backup

import android.app.Activity
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import mx.braretra.marco.squareday.R

/**
 * Each read calls findViewById again, whereas the plugin cached found views per activity.
 */
val Activity.backup_account: TextView get() = findViewById(R.id.backup_account)
val Activity.backupButton: Button get() = findViewById(R.id.backupButton)
val Activity.backup_last_backup: TextView get() = findViewById(R.id.backup_last_backup)
val Activity.restoreButton: Button get() = findViewById(R.id.restoreButton)
val Activity.backup_sign_out: Button get() = findViewById(R.id.backup_sign_out)
val Activity.progress_circular: ProgressBar get() = findViewById(R.id.progress_circular)
val Activity.warning_backup_message: TextView get() = findViewById(R.id.warning_backup_message)
