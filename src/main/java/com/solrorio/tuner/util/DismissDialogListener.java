/*
 * Dialog button listener that dismisses the dialog, whichever button was pressed.
 */
package com.solrorio.tuner.util;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface di, int which) {
		di.dismiss();
	}
}
