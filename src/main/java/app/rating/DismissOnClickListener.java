/*
 * Closes the rating dialog on click and, when its finish flag is set, finishes the host activity
 * as well.
 */
package app.rating;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

public final class DismissOnClickListener implements View.OnClickListener {
    public final Activity activity;
    public final AlertDialog dialog;
    public final boolean finishActivity;

    public DismissOnClickListener(AlertDialog dialog, FragmentActivity activity) {
        this.dialog = dialog;
        this.finishActivity = false;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.dialog.dismiss();
        // Finishing only ever follows dismissal, and the flag is fixed at construction, so every
        // click behaves the same way.
        if (this.finishActivity) {
            this.activity.finish();
        }
    }
}
