package mx.braretra.marco.squareday

/**
 * Signs in first; a successful sign-in goes on to the download confirmation.
 */
internal class DownloadSignInListener(activity: PixelDetailActivity) : SignInFirstListener(activity, activity::showDownloadConfirmationDialog)
