/*
 * Builds an alert dialog announcing new channel sources, with two buttons. The positive button
 * starts SetupPassthroughActivity and the negative one only closes the dialog, since its listener
 * is null.
 */
package sources;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.solrorio.tv.R;
import com.solrorio.tv.SetupPassthroughActivity;

/** Tells that new channel sources are available and offers to set them up. */
public class NewSourcesDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.new_sources_title)
                .setMessage(R.string.new_sources_message)
                .setPositiveButton(R.string.new_sources_set_up, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Started from the fragment with the hosting activity as context; the
                        // alert dialog closes by itself after either button.
                        startActivity(new Intent(getActivity(), SetupPassthroughActivity.class));
                    }
                })
                .setNegativeButton(R.string.new_sources_later, null)
                .create();
    }
}
