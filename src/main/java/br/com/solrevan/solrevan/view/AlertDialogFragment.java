/*
 * DialogFragment that builds a fixed alert about a failed zip code lookup. The OK button has no
 * listener, so tapping it only dismisses the dialog and reports nothing back to the activity.
 */
package br.com.solrevan.solrevan.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Tells the user the zip code lookup failed.
 */
public class AlertDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Ops! Desculpe")
                .setMessage("Não foi possível consultar o CEP. Verifique sua conexão e tente novamente.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
