/*
 * Concrete setup screen that reuses the base sync flow with its own guidance text and no extra
 * preparation before syncing. It keeps the screen on while it runs. On a sync error it clears the
 * whole fragment back stack and shows an error screen with a generic failure message in place of
 * the base class's toast.
 */
package app.tvsetup;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.widget.GuidanceStylist;

import com.solrorio.tv.R;

import java.util.ArrayList;

import app.playlist.ErrorFragment;
import app.playlist.PrefsHelper;

public class ChannelSetupFragment extends BaseChannelSetupFragment
{
    static
    {
        new ArrayList<>();
    }

    public ChannelSetupFragment()
    {
    }

    @Override
    public final int onProvideTheme()
    {
        return R.style.TifSetup;
    }

    @Override
    public final void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        final Activity activity = getActivity();
        // Keep the screen on while the setup runs
        activity.getWindow().addFlags(128);
        PrefsHelper.getInputId();
    }

    @Override
    public final void onError(int i)
    {
        int j;
        switch (i)
        {
            default:
                j = R.string.tif_channel_error_unknown;
                break;

            case 1:
                j = R.string.tif_channel_scan_canceled;
                break;

            case 4:
                j = R.string.tif_channel_error_no_channels;
                break;

            case 3:
                j = R.string.tif_channel_error_no_programs;
                break;
        }
        // The specific error text is looked up but not shown; the error screen shows a generic failure message
        getString(j);
        FragmentActivity activity = requireActivity();
        FragmentManager fm = activity.getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, so the error
        // screen replaces the whole setup flow.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ErrorFragment fragment = new ErrorFragment();
        fragment.setMessage(getString(R.string.channel_sync_failure));
        FragmentActivity activity2 = requireActivity();
        FragmentManager fragManager = activity2.getSupportFragmentManager();
        FragmentTransaction transaction = fragManager.beginTransaction();
        // The error screen fills the content view and is itself added to the back stack, so
        // pressing back pops it.
        transaction.replace(android.R.id.content, fragment, null);
        transaction.addToBackStack(null);

        transaction.commit();
    }

    /**
     * This and the lifecycle overrides below only delegate to the base class; being final, they
     * stop subclasses from changing the sync flow.
     */
    @Override
    public final void onScanned(String toast, String toast2)
    {
        super.onScanned(toast, toast2);
    }

    @Override
    public final void prepareSync()
    {
    }

    @Override
    public final void onFinished()
    {
        super.onFinished();
    }

    @Override
    public final void onStart()
    {
        super.onStart();
    }

    @Override
    public final void onStop()
    {
        super.onStop();
    }

    /**
     * Shows the sync title and description in place of the base class's channel setup text.
     */
    @Override
    public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState)
    {
        return new GuidanceStylist.Guidance(getString(R.string.setup_sync_title), getString(R.string.setup_sync_desc), null, null);
    }
}
