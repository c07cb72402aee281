package mx.braretra.marco.squareday

/**
 * Signs in first; a successful sign-in goes on to the upload confirmation.
 */
internal class UploadSignInListener(activity: PixelDetailActivity) : SignInFirstListener(activity, activity::showUploadConfirmationDialog)
