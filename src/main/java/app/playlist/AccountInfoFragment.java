/*
 * Shows a leanback guided-step screen of five read-only account rows plus an OK button, and leaves
 * it on any click. onCreateActions builds the rows with fixed ids 100 to 104 and empty
 * descriptions. It then starts an AccountInfoLoader thread that is given this fragment, so the
 * rows already exist when the loader runs. newInstance packs the connection strings and indexes
 * into the argument bundle.
 */
package app.playlist;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import java.util.List;

import android.os.Bundle;

import com.solrorio.tv.R;

import java.util.ArrayList;

public class AccountInfoFragment extends GuidedStepSupportFragment {

    public String statusText = null;

    // Read-only rows for the account details; a background loader fills them in
    @Override
    public final void onCreateActions(List list, Bundle savedInstanceState) {
        // Every row is built the same way: focusable(false) keeps D-pad focus off it and
        // editable(false) stops inline editing, so the rows only display text, and
        // multilineDescription(false) keeps each value on one line.
        GuidedAction.Builder statusBuilder = new GuidedAction.Builder(getActivity());
        statusBuilder.id(100L);
        statusBuilder.title("Status");
        statusBuilder.description("");
        statusBuilder.focusable(false);
        statusBuilder.editable(false);
        statusBuilder.multilineDescription(false);
        list.add(statusBuilder.build());
        GuidedAction.Builder expDateBuilder = new GuidedAction.Builder(getActivity());
        expDateBuilder.id(101L);
        expDateBuilder.title("Exp. Date");
        expDateBuilder.description("");
        expDateBuilder.multilineDescription(false);
        expDateBuilder.editable(false);
        expDateBuilder.focusable(false);
        list.add(expDateBuilder.build());

        GuidedAction.Builder maxConsBuilder = new GuidedAction.Builder(getActivity());
        maxConsBuilder.id(102L);
        maxConsBuilder.title("Max Connections");
        maxConsBuilder.description("");
        maxConsBuilder.multilineDescription(false);
        maxConsBuilder.focusable(false);
        maxConsBuilder.editable(false);
        list.add(maxConsBuilder.build());
        GuidedAction.Builder activeConsBuilder = new GuidedAction.Builder(getActivity());
        activeConsBuilder.id(103L);
        activeConsBuilder.title("Active Connection");
        activeConsBuilder.description("");
        activeConsBuilder.multilineDescription(false);
        activeConsBuilder.focusable(false);
        activeConsBuilder.editable(false);
        list.add(activeConsBuilder.build());
        GuidedAction.Builder isTrialBuilder = new GuidedAction.Builder(getActivity());
        isTrialBuilder.id(104L);
        isTrialBuilder.title("Is Trial");
        isTrialBuilder.description("");
        isTrialBuilder.multilineDescription(false);
        isTrialBuilder.focusable(false);
        isTrialBuilder.editable(false);
        list.add(isTrialBuilder.build());

        // A new thread starts on every call, only after all five rows are in the list, and it runs
        // off the main thread, so this method returns at once with the descriptions still empty.
        new Thread(new AccountInfoLoader(this)).start();
    }

    @Override
    public final void onCreateButtonActions(List list, Bundle savedInstanceState) {
        // Hands a fresh builder, leanback's ACTION_ID_OK and the button list to
        // ScreenHelpers.addAction.
        android.support.v4.media.session.ScreenHelpers.addAction(new GuidedAction.Builder(getActivity()), GuidedAction.ACTION_ID_OK, list);
    }

    @Override
    public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // Title "Account Info", an empty description, and no breadcrumb or icon.
        return new GuidanceStylist.Guidance("Account Info", "", null, null);
    }

    // Any click closes this screen
    @Override
    public final void onGuidedActionClicked(GuidedAction action) {
        try {
            // requireActivity throws IllegalStateException once the fragment is detached, and the
            // catch prints it so that a late click does not crash the app.
            requireActivity().getSupportFragmentManager().popBackStack();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final int onProvideTheme() {
        return R.style.Theme_Leanback_GuidedStep;
    }

    /**
     * The serviceIndex parameter is stored under "arg.idx.index", while "arg.service.index" gets
     * the constant 1002 whatever the caller passes; the four strings are stored as given, null
     * included.
     */
    public static AccountInfoFragment newInstance(int serviceIndex, String dbIndex, String serverIndex, String userIndex, String passIndex ) {
        AccountInfoFragment fragment = new AccountInfoFragment();
        Bundle args = new Bundle();
        args.putString("arg.db.index", dbIndex);
        args.putString("arg.server.index", serverIndex);
        args.putString("arg.user.index", userIndex);
        args.putString("arg.pass.index", passIndex);
        args.putInt("arg.service.index", 1002);
        args.putInt("arg.idx.index", serviceIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PrefsHelper.init(getActivity());

    }
}
