package app.playlist;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tv.R;

import java.util.ArrayList;

/**
 * Screen for editing one lineup entry, chosen by the "chanpointer" argument as an index into
 * HdHomeRunSetupFragment.lineups.
 */
public class ChannelEditFragment extends androidx.leanback.app.e0_2 {

    public TunerModels.HdHomeRunLineup channel;

    /**
     * All row ids here stay below 6000, because H treats any id of 6000 or more as an XMLTV
     * channel choice.
     */
    private static final long ACTION_SAVE = 9;
    private static final long ACTION_CANCEL = 1;
    private static final long ACTION_CHANNEL_NUMBER = 100;
    private static final long ACTION_CHANNEL_NAME = 101;
    private static final long ACTION_CHANNEL_EPGID = 102;
    private static final long ACTION_CHANNEL_LOGO = 104;
    private static final long ACTION_CHANNEL_GROUP = 103;
    private static final long ACTION_SELECT_EPGID = 5;

    @Override
    public void x(ArrayList actions) {
        Context context = getActivity();
        PrefsHelper.applySettings(context);
        Bundle args = getArguments();
        int pointer = args.getInt("chanpointer");
        channel = HdHomeRunSetupFragment.lineups.get(pointer);

        androidx.leanback.widget.k0_2.a_2 builder = new androidx.leanback.widget.k0_2.a_2(getActivity());
        builder.b = ACTION_CHANNEL_NUMBER;
        builder.c = "Channel Number";
        builder.e = channel.GuideNumber;
        builder.f(true);
        builder.j = 524288;
        builder.k = 524288;
        builder.l = 524288;
        androidx.leanback.widget.k0_2 action = builder.p();
        actions.add(action);
        builder = new androidx.leanback.widget.k0_2.a_2(getActivity());
        builder.b = ACTION_CHANNEL_NAME;
        builder.c = "Channel name";
        builder.e = channel.GuideName;
        builder.f(true);
        builder.j = 524288;
        builder.k = 524288;
        builder.l = 524288;
        action = builder.p();
        actions.add(action);

        // The EPG Id selection row is added only when XMLTV channels are loaded. It sits between
        // the name row and the EPG Id row.
        if (HdHomeRunSetupFragment.xmlChannels != null && HdHomeRunSetupFragment.xmlChannels.size() > 0) {
            ArrayList<androidx.leanback.widget.k0_2> acts = new ArrayList<>();
            getActivity();
            action = new androidx.leanback.widget.k0_2();
            action.a = ACTION_SELECT_EPGID;
            action.c/*Title*/  = "Select EPGId";
            action.g = null;
            action.d/*Description*/ = "Select an EPGId to update the channel's EPGId";
            action.h = null;
            action.b = null;
            action.i = 0;
            action.j = 524289;
            action.k = 524289;
            action.l = 1;
            action.m = 1;
            action.f = 112;
            action.n = 0;
            // The list is attached by reference, so the entries added below still appear under
            // this row.
            action.o = acts;
            acts.clear();
            if (HdHomeRunSetupFragment.xmlChannels.size() > 0) {
                for (int i = 0; i < HdHomeRunSetupFragment.xmlChannels.size(); i = i + 1) {
                    getActivity();
                    String title = HdHomeRunSetupFragment.xmlChannels.get(i).getId();
                    String desc = HdHomeRunSetupFragment.xmlChannels.get(i).getDisplayName();
                    androidx.leanback.widget.k0_2 a2 = new androidx.leanback.widget.k0_2();
                    // The id is 6000 plus the index in xmlChannels, so index 3 gives 6003. H
                    // subtracts 6000 to find the entry again.
                    a2.a = 6000 + i;
                    a2.c/*Title*/  = title;
                    a2.g = null;
                    a2.d/*Description*/ = desc;
                    a2.h = null;
                    a2.b = null;
                    a2.i = 0;
                    a2.j = 524289;
                    a2.k = 524289;
                    a2.l = 1;
                    a2.m = 1;
                    a2.f = 112;
                    a2.n = 0;
                    a2.o = null;
                    acts.add(a2);
                }
            }
            actions.add(action);



        }

        // The empty-id default is written into the shared lineup entry, not just into the row, so
        // it stays even after Cancel. It must run before the EPG Id row reads the value.
        if (TextUtils.isEmpty(channel.EpgId)) {
            channel.EpgId = channel.GuideNumber;
        }
        builder = new androidx.leanback.widget.k0_2.a_2(getActivity());
        builder.b = ACTION_CHANNEL_EPGID;
        builder.c = "EPG Id";
        builder.e = channel.EpgId;
        builder.f(true);
        builder.j = 524288;
        builder.k = 524288;
        builder.l = 524288;
        action = builder.p();
        actions.add(action);
        builder = new androidx.leanback.widget.k0_2.a_2(getActivity());
        builder.b = ACTION_CHANNEL_LOGO;
        builder.c = "Channel Logo";
        builder.e = channel.ChannelLogo;
        builder.f(true);
        builder.j = 524288;
        builder.k = 524288;
        builder.l = 524288;
        action = builder.p();
        actions.add(action);
        builder = new androidx.leanback.widget.k0_2.a_2(getActivity());
        builder.b = ACTION_CHANNEL_GROUP;
        builder.c = "Group";
        builder.e = channel.Group;
        builder.f(true);
        builder.j = 524288;
        builder.k = 524288;
        builder.l = 524288;
        action = builder.p();
        actions.add(action);

    }

    @Override
    public void z(ArrayList actions) {
        androidx.leanback.widget.k0_2.a_2 builder = new androidx.leanback.widget.k0_2.a_2(getActivity());
        builder.b = ACTION_SAVE;
        builder.h(true);
        builder.c = getString(R.string.save);
        builder.d(9L);
        androidx.leanback.widget.k0_2 action = builder.p();
        actions.add(action);
        builder = new androidx.leanback.widget.k0_2.a_2(getActivity());
        builder.b = ACTION_CANCEL;
        builder.h(true);
        builder.c = getString(R.string.cancel);
        android.support.v4.media.session.a_2.l(builder, 1L, actions);
    }

    @Override
    public int G() {
        return R.style.Theme_Leanback_GuidedStep;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsHelper.applySettings(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-reads the entry and shows its name in the guidance description. Any failure here,
        // such as a missing view, is only logged.
        try {
            Bundle args = getArguments();
            int pointer = args.getInt("chanpointer");
            channel = HdHomeRunSetupFragment.lineups.get(pointer);
            TextView desc = getView().findViewById(R.id.guidance_description);
            desc.setText(channel.GuideName);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    @Override
    public void C(androidx.leanback.widget.k0_2 action) {
        // Save copies each row's text back into the shared lineup entry, and only fields whose
        // text differs are written.
        if (action.a == ACTION_SAVE) {
            Bundle args = getArguments();
            int pointer = args.getInt("chanpointer");
            // Each field has its own try, so a failure on one field still lets the others be
            // saved.
            try {
                if (!p(ACTION_CHANNEL_NUMBER).d.toString().equals(HdHomeRunSetupFragment.lineups.get(pointer).GuideNumber)) {
                    HdHomeRunSetupFragment.lineups.get(pointer).GuideNumber = p(ACTION_CHANNEL_NUMBER).d.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (!p(ACTION_CHANNEL_NAME).d.toString().equals(HdHomeRunSetupFragment.lineups.get(pointer).GuideName)) {
                    HdHomeRunSetupFragment.lineups.get(pointer).GuideName = p(ACTION_CHANNEL_NAME).d.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (!p(ACTION_CHANNEL_EPGID).d.toString().equals(HdHomeRunSetupFragment.lineups.get(pointer).EpgId)) {
                    HdHomeRunSetupFragment.lineups.get(pointer).EpgId = p(ACTION_CHANNEL_EPGID).d.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (!p(ACTION_CHANNEL_GROUP).d.toString().equals(HdHomeRunSetupFragment.lineups.get(pointer).Group)) {
                    HdHomeRunSetupFragment.lineups.get(pointer).Group = p(ACTION_CHANNEL_GROUP).d.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (!p(ACTION_CHANNEL_LOGO).d.toString().equals(HdHomeRunSetupFragment.lineups.get(pointer).ChannelLogo)) {
                    HdHomeRunSetupFragment.lineups.get(pointer).ChannelLogo = p(ACTION_CHANNEL_LOGO).d.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            requireActivity().getSupportFragmentManager().P();
        } else if (action.a == ACTION_CANCEL) {
            requireActivity().getSupportFragmentManager().P();
        }
        }


    @Override
    public long E(androidx.leanback.widget.k0_2 action) {
        // Only the EPG Id row is handled. Its text filters the XMLTV channels offered under the
        // selection row.
        if (action.a == ACTION_CHANNEL_EPGID) {
                String filter = action.d.toString();
                ArrayList<androidx.leanback.widget.k0_2> acts = new ArrayList<>();
                acts.clear();
                if (HdHomeRunSetupFragment.xmlChannels != null && HdHomeRunSetupFragment.xmlChannels.size() > 0) {
                    for (int i = 0; i < HdHomeRunSetupFragment.xmlChannels.size(); i = i + 1) {
                        // Matches case-insensitively on either the id or the display name.
                        if ((HdHomeRunSetupFragment.xmlChannels.get(i).getId().toLowerCase().contains(filter.toLowerCase())) ||
                                (HdHomeRunSetupFragment.xmlChannels.get(i).getDisplayName().toLowerCase().contains(filter.toLowerCase()))) {
                            getActivity();
                            String title = HdHomeRunSetupFragment.xmlChannels.get(i).getId();
                            String desc = HdHomeRunSetupFragment.xmlChannels.get(i).getDisplayName();
                            androidx.leanback.widget.k0_2 a2 = new androidx.leanback.widget.k0_2();
                            // Keeps the index in the full xmlChannels list, not the position among
                            // matches, so H still finds the right entry after filtering.
                            a2.a = 6000 + i;
                            a2.c/*Title*/ = title;
                            a2.g = null;
                            a2.d/*Description*/ = desc;
                            a2.h = null;
                            a2.b = null;
                            a2.i = 0;
                            a2.j = 524289;
                            a2.k = 524289;
                            a2.l = 1;
                            a2.m = 1;
                            a2.f = 112;
                            a2.n = 0;
                            a2.o = null;
                            acts.add(a2);
                        }
                    }
                }
                // With no matches, the selection list keeps its previous entries. A non-empty
                // result needs loaded XMLTV channels, the same condition under which the selection
                // row was added.
                if (acts.size() > 0) {
                    p(ACTION_SELECT_EPGID).o = acts;
                    int id = q(ACTION_SELECT_EPGID);
                    w(id);


                }
            }


        return -3L;
    }

    @Override
    public boolean H(androidx.leanback.widget.k0_2 action) {
        // Ids below 6000 fall through untouched, and the method still returns true.
        if (action.a >= 6000) {
            int pos = (int)action.a - 6000;
            HdHomeRunSetupFragment.xmlChannels.get(pos).getId();
            HdHomeRunSetupFragment.xmlChannels.get(pos).getDisplayName();
            HdHomeRunSetupFragment.xmlChannels.get(pos).getIcon();
            try {
                // Only the on-screen EPG Id and logo rows change here. The lineup entry itself is
                // updated only when Save is chosen.
                p(ACTION_CHANNEL_EPGID).d = HdHomeRunSetupFragment.xmlChannels.get(pos).getId();
                w(q(ACTION_CHANNEL_EPGID));
                p(ACTION_CHANNEL_LOGO).d = HdHomeRunSetupFragment.xmlChannels.get(pos).getIcon();
                w(q(ACTION_CHANNEL_LOGO));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public androidx.leanback.widget.j0_2.a_2 A() {
        String title = getString(R.string.setup_edit_channel);
        String desc = "" + getString(R.string.about_title);
        return new androidx.leanback.widget.j0_2.a_2(title, desc, null, null);
    }




}
