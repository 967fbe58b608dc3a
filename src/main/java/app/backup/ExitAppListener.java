/*
 * Kills the app's own process on any dialog click, whichever button was pressed.
 */
package app.backup;

import android.content.DialogInterface;

public final class ExitAppListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
