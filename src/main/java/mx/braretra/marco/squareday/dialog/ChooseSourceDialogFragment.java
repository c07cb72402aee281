package mx.braretra.marco.squareday.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import mx.braretra.marco.squareday.R;

/**
 * Offers the camera or the gallery as a photo source. Each choice, and the dismissal, is reported
 * to the listener passed to setClickListener.
 */
public class ChooseSourceDialogFragment extends DialogFragment {

	private ClickListener mClickListener;

	public interface ClickListener {
		void onCameraSelected(DialogFragment dialog);
		void onGallerySelected(DialogFragment dialog);
		void onDismiss(DialogFragment dialog);
	}

	/**
	 * Call this before the dialog is shown. The button handlers and onDismiss call the listener
	 * without a null check.
	 */
	public void setClickListener(ClickListener clickListener){
		mClickListener = clickListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// A dialog restored after a configuration change gets its activity back as the listener.
		if (mClickListener == null && getActivity() instanceof ClickListener) {
			mClickListener = (ClickListener) getActivity();
		}

		// Without an activity, the dialog is created with no content view.
		if(getActivity() != null) {
			// Get the layout inflater
			LayoutInflater inflater = getActivity().getLayoutInflater();

			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog layout
			View view = inflater.inflate(R.layout.dialog_choose_source, null);
			initializeViews(view);
			builder.setView(view);
		}

		return builder.create();
	}

	private void initializeViews(View view){
		Button takeAPhotoButton = view.findViewById(R.id.takePhotoButton);
		Button selectFromGalleryButton = view.findViewById(R.id.chooseFromGalleryButton);

		takeAPhotoButton.setOnClickListener(v -> mClickListener.onCameraSelected(ChooseSourceDialogFragment.this));

		selectFromGalleryButton.setOnClickListener(v -> mClickListener.onGallerySelected(ChooseSourceDialogFragment.this));

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The listener hears of the dismissal only after the fragment itself has been dismissed;
		// a dialog closed by a configuration change keeps its fragment, so it is restored.
		super.onDismiss(dialog);
		mClickListener.onDismiss(this);
	}

}
