/*
 * Switches a PurchaseStatusFragment, reached through a PurchaseSetupListener, to the
 * processing-transaction text.
 */
package app.playlist;

import android.text.TextUtils;
import android.view.View;

import com.solrorio.tv.R;

public final class UpdateMessageTask implements Runnable {
    public final PurchaseSetupListener listener;

    public UpdateMessageTask(PurchaseSetupListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        try {
            PurchaseStatusFragment fragment = listener.fragment;
            // Storing the text in messageText as well means onCreateView shows it if the view is
            // created later; exceptions here are silently ignored.
            fragment.messageText = fragment.getString(R.string.processing_your_transaction);
            if (fragment.messageView != null) {
                fragment.messageView.setText(fragment.messageText);
                fragment.messageView.setVisibility(TextUtils.isEmpty(fragment.messageText) ? View.GONE : View.VISIBLE);
            }
        } catch (Exception ex) {
        }
    }
}
