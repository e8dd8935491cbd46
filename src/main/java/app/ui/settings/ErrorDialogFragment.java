/*
 * Shows an error message in a dialog with buttons to open settings or to retry, and passes the
 * choice on to the hosting activity. onAttach takes the host as the listener. onCreateDialog
 * builds the dialog from errorMessage. onSaveInstanceState stores that message so it survives when
 * the dialog is recreated.
 */
package app.ui.settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import de.bralaro.simplisticremotepowerswitch.R;

public class ErrorDialogFragment extends DialogFragment {

    /**
     * Bundle key under which errorMessage is saved and restored.
     */
    public final String errorMessageKey = ErrorDialogFragment.class.getSimpleName() + "_ERROR_MESSAGE";

    /**
     * Must be assigned before onCreateDialog runs, unless it is restored from saved state. If it
     * is null, the dialog shows no message.
     */
    public String errorMessage;

    public ErrorDialogListener listener;

    /**
     * Host activities implement this to receive the button choices. Each callback receives this
     * fragment.
     */
    public interface ErrorDialogListener {
        void onRetry(DialogFragment dialog);
        void onOpenSettings(DialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // After recreation, the saved message replaces the field, which would otherwise be null in
        // the new instance.
        if (savedInstanceState != null) {
            errorMessage = savedInstanceState.getString(errorMessageKey);
        }

        builder.setMessage(errorMessage);

        DialogInterface.OnClickListener openSettingsClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses the listener set in onAttach; a click before attachment would hit a null
                // listener.
                listener.onOpenSettings(ErrorDialogFragment.this);
            }
        };

        // The positive button opens settings and uses the settings screen title as its label. The
        // negative button retries.
        builder.setPositiveButton(R.string.title_activity_settings, openSettingsClickListener);

        DialogInterface.OnClickListener retryClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onRetry(ErrorDialogFragment.this);
            }
        };

        builder.setNegativeButton(R.string.string_dialog_retry, retryClickListener);

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //check host implements ErrorDialogListener
        try {
            // A host that does not implement the interface fails here with a ClassCastException
            // that names the activity.
            listener = (ErrorDialogListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement ErrorDialogListener!");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the message so onCreateDialog can restore it when the dialog is rebuilt.
        outState.putString(errorMessageKey, errorMessage);
    }

}
