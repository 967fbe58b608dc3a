package app.playlist;

import android.os.Bundle;

import com.solrorio.tv.R;

import java.util.ArrayList;

/**
 * Guided-step screen of read-only account rows. statusText starts null and is only changed by
 * assignment from outside this class.
 */
public class AccountInfoFragment extends androidx.leanback.app.e0_2 {

    public String statusText = null;

    // Read-only rows for the account details; a background loader fills them in
    @Override
    public final void x(ArrayList list) {
        // Each row gets its own id, 100 through 104, a fixed label and an empty second string.
        // Keep the ids distinct so rows can be told apart.
        androidx.leanback.widget.k0_2.a_2 statusBuilder = new androidx.leanback.widget.k0_2.a_2(getActivity());
        statusBuilder.b = 100L;
        statusBuilder.c = "Status";
        statusBuilder.e = "";
        statusBuilder.i();
        statusBuilder.g();
        statusBuilder.m(false);
        list.add(statusBuilder.p());
        androidx.leanback.widget.k0_2.a_2 expDateBuilder = new androidx.leanback.widget.k0_2.a_2(getActivity());
        expDateBuilder.b = 101L;
        expDateBuilder.c = "Exp. Date";
        expDateBuilder.e = "";
        expDateBuilder.m(false);
        expDateBuilder.g();
        expDateBuilder.i();
        list.add(expDateBuilder.p());

        androidx.leanback.widget.k0_2.a_2 maxConsBuilder = new androidx.leanback.widget.k0_2.a_2(getActivity());
        maxConsBuilder.b = 102L;
        maxConsBuilder.c = "Max Connections";
        maxConsBuilder.e = "";
        maxConsBuilder.m(false);
        maxConsBuilder.i();
        maxConsBuilder.g();
        list.add(maxConsBuilder.p());
        androidx.leanback.widget.k0_2.a_2 activeConsBuilder = new androidx.leanback.widget.k0_2.a_2(getActivity());
        activeConsBuilder.b = 103L;
        activeConsBuilder.c = "Active Connection";
        activeConsBuilder.e = "";
        activeConsBuilder.m(false);
        activeConsBuilder.i();
        activeConsBuilder.g();
        list.add(activeConsBuilder.p());
        androidx.leanback.widget.k0_2.a_2 isTrialBuilder = new androidx.leanback.widget.k0_2.a_2(getActivity());
        isTrialBuilder.b = 104L;
        isTrialBuilder.c = "Is Trial";
        isTrialBuilder.e = "";
        isTrialBuilder.m(false);
        isTrialBuilder.i();
        isTrialBuilder.g();
        list.add(isTrialBuilder.p());

        // The loader is started only after all five rows are in the list, and it is handed this
        // fragment.
        new Thread(new AccountInfoLoader(this)).start();
    }

    @Override
    public final void z(ArrayList list) {
        // The single extra action uses id -4. Being negative, it can never clash with the row ids
        // 100 to 104.
        android.support.v4.media.session.a_2.l(new androidx.leanback.widget.k0_2.a_2(getActivity()), -4L, list);
    }

    @Override
    public final androidx.leanback.widget.j0_2.a_2 A() {
        return new androidx.leanback.widget.j0_2.a_2("Account Info", "", null, null);
    }

    // Any click closes this screen
    @Override
    public final void C(androidx.leanback.widget.k0_2 action) {
        try {
            // requireActivity throws if the fragment is no longer attached. The catch prints that
            // and carries on instead of crashing.
            requireActivity().getSupportFragmentManager().P();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final int G() {
        return R.style.Theme_Leanback_GuidedStep;
    }

    /**
     * serviceIndex is stored under arg.idx.index. arg.service.index is always 1002, whatever the
     * caller passes.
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

        // PrefsHelper is set up with the activity every time the fragment is created.
        PrefsHelper.init(getActivity());

    }
}
