package com.cyvitec.Sazan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * The licence agreement dialog. Its answer goes to the target fragment's onActivityResult as the
 * extras "EULA_OK" (EULA_OK when accepted, 0 when declined) and "EULA_VERSION" (the version shown).
 */
public class EULA extends DialogFragment {
    public static final int EULA_OK = 1;
    public static final int EULA_VERSION = 2;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.eula_title)
                .setMessage(R.string.eula_text)
                .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendResult(EULA_OK);
                    }
                })
                .setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendResult(0);
                    }
                });
        return builder.create();
    }

    private void sendResult(int result) {
        Fragment target = getTargetFragment();
        if (target != null) {
            Intent data = new Intent();
            data.putExtra("EULA_OK", result);
            data.putExtra("EULA_VERSION", EULA_VERSION);
            target.onActivityResult(getTargetRequestCode(),
                    result == EULA_OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        }
    }
}
