package mx.braretra.marco.squareday

import kotlinx.coroutines.CoroutineScope

/**
 * Runs after a finished download: reloads the day, whose image path the worker has stored, and
 * shows its photo.
 */
internal class SucceededUpdateBlock(private val observer: SetupErrorViewsObserver) : suspend CoroutineScope.() -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		val activity = observer.activity
		activity.mPixel = activity.dbManager?.queryPixelById(activity.mPixel?.id ?: -1, activity.year)
		activity.mCurrentPhotoPath = activity.mPixel?.imagePath
		activity.showPicturePreview()
	}
}
