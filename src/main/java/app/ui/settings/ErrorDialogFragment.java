package app.ui.settings;

import a.b.k.k;
import a.k.a.c_2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;

import de.bralaro.simplisticremotepowerswitch.R;

public class ErrorDialogFragment extends c_2 {

    /**
     * Bundle key for the message, so it survives recreation of the dialog.
     */
    public final String errorMessageKey = ErrorDialogFragment.class.getSimpleName() + "_ERROR_MESSAGE";

    public String errorMessage;

    public ErrorDialogListener listener;

    public interface ErrorDialogListener {
        void onRetry(c_2 dialog);
        void onOpenSettings(c_2 dialog);
    }

    @Override
    public Dialog f(Bundle savedInstanceState) {
        k.a_2 builder = new k.a_2(g());

        // After recreation the message is restored from the bundle instead of the field, which
        // starts out null again.
        if (savedInstanceState != null) {
            errorMessage = savedInstanceState.getString(errorMessageKey);
        }

        builder.a_4.h = errorMessage;

        DialogInterface.OnClickListener openSettingsClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses the listener set in a(Context); a click before attachment would hit a null
                // listener.
                listener.onOpenSettings(ErrorDialogFragment.this);
            }
        };

        AlertController.b_2 params = builder.a_4;
        // The settings button is labelled with the settings screen title.
        params.i = params.a.getText(R.string.title_activity_settings);
        builder.a_4.k = openSettingsClickListener;

        DialogInterface.OnClickListener retryClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onRetry(ErrorDialogFragment.this);
            }
        };

        params = builder.a_4;
        params.l = params.a.getText(R.string.string_dialog_retry);
        builder.a_4.n = retryClickListener;

        return builder.a();
    }

    @Override
    public void a(Context context) {
        super.a(context);
        //check host implements ErrorDialogListener
        try {
            // The host context must implement ErrorDialogListener; otherwise attaching fails with
            // a clearer message.
            listener = (ErrorDialogListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(g().toString() + " must implement ErrorDialogListener!");
        }
    }

    @Override
    public void d(Bundle outState) {
        super.d(outState);
        // Saves the message so f can restore it when the dialog is rebuilt.
        outState.putString(errorMessageKey, errorMessage);
    }

}
