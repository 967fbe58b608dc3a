package app.playlist;

/**
 * Shows an error dialog with the holder's errorMessage, titled with the static
 * GenreSetupFragment2.serviceName.
 */
public final class DialogShowTaskB implements Runnable {
    public final ResultHolder holder;

    public DialogShowTaskB(ResultHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        app.dialog.ErrorDialogFragment errorDialog =
                app.dialog.ErrorDialogFragment.newInstance(
                        holder.errorMessage,
                        GenreSetupFragment2.serviceName
                );

        androidx.fragment.app.h0 fm =
                holder.fragment
                        .getActivity()
                        .getSupportFragmentManager();

        androidx.leanback.app.e0_2.m(fm, errorDialog);
    }
}
