package app.playlist;

/**
 * Uses whatever PremiumFragment.resultFragment holds when run, not when the task was made. Any
 * exception is printed and ignored.
 */
public final class StoreFragmentTask implements Runnable {
    public final PremiumFragment owner;

    public StoreFragmentTask(PremiumFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            owner.requireActivity().getSupportFragmentManager().P();
            androidx.fragment.app.h0 fm = owner.requireActivity().getSupportFragmentManager();
            androidx.fragment.app.a_2 ft = new androidx.fragment.app.a_2(fm);
            ft.e(
                    android.R.id.content,
                    PremiumFragment.resultFragment,
                    null
            );
            ft.c(null);
            ft.h();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
