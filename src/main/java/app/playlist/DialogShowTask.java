package app.playlist;

/**
 * Shows an error dialog with the holder's errorMessage and the static
 * GenreSetupFragment.errorTitle as title.
 */
public final class DialogShowTask implements Runnable {
    public final ListingHandler holder;

    public DialogShowTask(ListingHandler holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        app.dialog.ErrorDialogFragment errorDialog =
                app.dialog.ErrorDialogFragment.newInstance(
                        holder.errorMessage,
                        GenreSetupFragment.errorTitle
                );

        androidx.fragment.app.h0 fm =
                holder.fragment
                        .getActivity()
                        .getSupportFragmentManager();

        androidx.leanback.app.e0_2.m(fm, errorDialog);
    }
}
