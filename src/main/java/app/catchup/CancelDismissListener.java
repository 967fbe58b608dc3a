/*
 * Cancel listener that dismisses the dialog once it is cancelled; the catch-up channel dialog uses
 * it.
 */
package app.catchup;

import android.content.DialogInterface;

public final class CancelDismissListener implements DialogInterface.OnCancelListener {
    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
