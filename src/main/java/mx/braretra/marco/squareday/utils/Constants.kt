/*
 * Shared constants used elsewhere in the app: intent extra keys, request and result codes, a
 * notification id, two year and month numbers, and a list of four hex strings.
 */
package mx.braretra.marco.squareday.utils

object Constants {
    const val NOTIFICATION_ID = 31
    /**
     * NOTIFICATION_EXTRA and PIXEL_EXTRA are the keys ReminderReceiver writes onto the intents
     * behind its reminder.
     */
    const val NOTIFICATION_EXTRA = "notification_extra"
    const val IMAGE_CHANGED_EXTRA = "pixel_changed_extra"
    const val PIXEL_EXTRA = "pixel_extra"
    const val REQUEST_IMAGE_CAPTURE = 30
    const val REQUEST_PICK_IMAGE = 326
    const val REQUEST_PIXEL_UPDATE = 8
    const val PIXEL_UPDATED_CODE = 9
    const val INITIAL_YEAR = 2018
    const val THRESHOLD_MONTH = 10

    const val REQUEST_CODE_SIGN_IN = 1
    val TEST_DEVICES = listOf(
        "62473F67AFD68599287196B302F16BCA",
        "6CFBF68733F121E4AEED89018D05854B",
        "AEDD0BD4BF7BD71359DB259C51E273B6",
        "DD06574323A55CBCE914F87AEA670A15"
    )
}
