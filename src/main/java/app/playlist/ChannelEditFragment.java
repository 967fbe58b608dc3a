/*
 * A Leanback guided-step screen that edits one entry of the static HdHomeRunSetupFragment.lineups
 * list, picked by the "chanpointer" argument. onCreateActions builds editable rows for number,
 * name, EPG id, logo and group from that entry. When xmlChannels has entries, it adds a "Select
 * EPGId" row whose sub-actions list the XMLTV channels. Editing the EPG id row filters those
 * sub-actions. Picking one copies its id and icon into the EPG id and logo rows. Save writes each
 * row's text back onto the shared entry and pops the back stack; Cancel only pops it.
 */
package app.playlist;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import java.util.List;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tv.R;

import java.util.ArrayList;

public class ChannelEditFragment extends GuidedStepSupportFragment {

    /**
     * The lineup entry under edit, reloaded from the static list in onCreateActions and onStart.
     * It is the same object Save changes through lineups.get(pointer).
     */
    public TunerModels.HdHomeRunLineup channel;

    /**
     * All row ids here stay below 6000, because onSubGuidedActionClicked treats any id of 6000 or
     * more as an XMLTV channel choice.
     */
    private static final long ACTION_SAVE = 9;
    private static final long ACTION_CANCEL = 1;
    private static final long ACTION_CHANNEL_NUMBER = 100;
    private static final long ACTION_CHANNEL_NAME = 101;
    private static final long ACTION_CHANNEL_EPGID = 102;
    private static final long ACTION_CHANNEL_LOGO = 104;
    private static final long ACTION_CHANNEL_GROUP = 103;
    /**
     * Parent row for the XMLTV choices; onGuidedActionEditedAndProceed swaps its sub-actions for
     * the filtered set.
     */
    private static final long ACTION_SELECT_EPGID = 5;

    @Override
    public void onCreateActions(List actions, Bundle savedInstanceState) {
        Context context = getActivity();
        PrefsHelper.applySettings(context);
        Bundle args = getArguments();
        // A missing key yields 0 through getInt's default. An index outside lineups throws here,
        // because nothing in this method catches it.
        int pointer = args.getInt("chanpointer");
        channel = HdHomeRunSetupFragment.lineups.get(pointer);

        GuidedAction.Builder builder = new GuidedAction.Builder(getActivity());
        builder.id(ACTION_CHANNEL_NUMBER);
        builder.title("Channel Number");
        builder.description(channel.GuideNumber);
        builder.descriptionEditable(true);
        builder.descriptionInputType(524288);
        builder.editInputType(524288);
        builder.descriptionEditInputType(524288);
        GuidedAction action = builder.build();
        actions.add(action);
        builder = new GuidedAction.Builder(getActivity());
        builder.id(ACTION_CHANNEL_NAME);
        builder.title("Channel name");
        builder.description(channel.GuideName);
        builder.descriptionEditable(true);
        builder.descriptionInputType(524288);
        builder.editInputType(524288);
        builder.descriptionEditInputType(524288);
        action = builder.build();
        actions.add(action);

        // The select row exists only when XMLTV channels are loaded. Without it, the filter in
        // onGuidedActionEditedAndProceed finds no matches and never looks the row up.
        if (HdHomeRunSetupFragment.xmlChannels != null && HdHomeRunSetupFragment.xmlChannels.size() > 0) {
            ArrayList<GuidedAction> acts = new ArrayList<>();
            getActivity();
            GuidedAction.Builder selectBuilder = new GuidedAction.Builder(getActivity());
            selectBuilder.id(ACTION_SELECT_EPGID);
            selectBuilder.title("Select EPGId");
            selectBuilder.description("Select an EPGId to update the channel's EPGId");
            selectBuilder.subActions(acts);
            action = selectBuilder.build();
            acts.clear();
            if (HdHomeRunSetupFragment.xmlChannels.size() > 0) {
                for (int i = 0; i < HdHomeRunSetupFragment.xmlChannels.size(); i = i + 1) {
                    getActivity();
                    String title = HdHomeRunSetupFragment.xmlChannels.get(i).getId();
                    String desc = HdHomeRunSetupFragment.xmlChannels.get(i).getDisplayName();
                    GuidedAction.Builder a2Builder = new GuidedAction.Builder(getActivity());
                    // The id is 6000 plus the index in xmlChannels, so index 3 gives 6003.
                    // onSubGuidedActionClicked subtracts 6000 to find the entry again.
                    a2Builder.id(6000 + i);
                    a2Builder.title(title);
                    a2Builder.description(desc);
                    GuidedAction a2 = a2Builder.build();
                    acts.add(a2);
                }
            }
            // The select row is added after the name row and ahead of the EPG id row, so it shows
            // between them.
            actions.add(action);



        }

        // An empty or null EPG id starts out as the channel number; for example, number "5.1" with
        // no EPG id shows "5.1". This writes to the shared entry while the rows are built, so it
        // stays even if the user cancels.
        if (TextUtils.isEmpty(channel.EpgId)) {
            channel.EpgId = channel.GuideNumber;
        }
        builder = new GuidedAction.Builder(getActivity());
        builder.id(ACTION_CHANNEL_EPGID);
        builder.title("EPG Id");
        builder.description(channel.EpgId);
        builder.descriptionEditable(true);
        builder.descriptionInputType(524288);
        builder.editInputType(524288);
        builder.descriptionEditInputType(524288);
        action = builder.build();
        actions.add(action);
        builder = new GuidedAction.Builder(getActivity());
        builder.id(ACTION_CHANNEL_LOGO);
        builder.title("Channel Logo");
        builder.description(channel.ChannelLogo);
        builder.descriptionEditable(true);
        builder.descriptionInputType(524288);
        builder.editInputType(524288);
        builder.descriptionEditInputType(524288);
        action = builder.build();
        actions.add(action);
        builder = new GuidedAction.Builder(getActivity());
        builder.id(ACTION_CHANNEL_GROUP);
        builder.title("Group");
        builder.description(channel.Group);
        builder.descriptionEditable(true);
        builder.descriptionInputType(524288);
        builder.editInputType(524288);
        builder.descriptionEditInputType(524288);
        action = builder.build();
        actions.add(action);

    }

    @Override
    public void onCreateButtonActions(List actions, Bundle savedInstanceState) {
        GuidedAction.Builder builder = new GuidedAction.Builder(getActivity());
        builder.id(ACTION_SAVE);
        builder.enabled(true);
        builder.title(getString(R.string.save));
        // clickAction with its own id sends a press of this button to onGuidedActionClicked as
        // ACTION_SAVE.
        builder.clickAction(ACTION_SAVE);
        GuidedAction action = builder.build();
        actions.add(action);
        builder = new GuidedAction.Builder(getActivity());
        builder.id(ACTION_CANCEL);
        builder.enabled(true);
        builder.title(getString(R.string.cancel));
        android.support.v4.media.session.ScreenHelpers.addAction(builder, ACTION_CANCEL, actions);
    }

    @Override
    public int onProvideTheme() {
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
        // Re-reads the entry and puts its name into the guidance description, replacing the about
        // text from onCreateGuidance. A bad index or a missing description view is printed and
        // ignored, so the screen still opens.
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
    public void onGuidedActionClicked(GuidedAction action) {
        // Each field is compared and copied in its own try block, so a failure on one still lets
        // the others save. A field is written only when its row text differs. A row whose
        // description is null throws inside toString and leaves that field as it was.
        if (action.getId() == ACTION_SAVE) {
            Bundle args = getArguments();
            int pointer = args.getInt("chanpointer");
            try {
                if (!findActionById(ACTION_CHANNEL_NUMBER).getDescription().toString().equals(HdHomeRunSetupFragment.lineups.get(pointer).GuideNumber)) {
                    HdHomeRunSetupFragment.lineups.get(pointer).GuideNumber = findActionById(ACTION_CHANNEL_NUMBER).getDescription().toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (!findActionById(ACTION_CHANNEL_NAME).getDescription().toString().equals(HdHomeRunSetupFragment.lineups.get(pointer).GuideName)) {
                    HdHomeRunSetupFragment.lineups.get(pointer).GuideName = findActionById(ACTION_CHANNEL_NAME).getDescription().toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (!findActionById(ACTION_CHANNEL_EPGID).getDescription().toString().equals(HdHomeRunSetupFragment.lineups.get(pointer).EpgId)) {
                    HdHomeRunSetupFragment.lineups.get(pointer).EpgId = findActionById(ACTION_CHANNEL_EPGID).getDescription().toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (!findActionById(ACTION_CHANNEL_GROUP).getDescription().toString().equals(HdHomeRunSetupFragment.lineups.get(pointer).Group)) {
                    HdHomeRunSetupFragment.lineups.get(pointer).Group = findActionById(ACTION_CHANNEL_GROUP).getDescription().toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (!findActionById(ACTION_CHANNEL_LOGO).getDescription().toString().equals(HdHomeRunSetupFragment.lineups.get(pointer).ChannelLogo)) {
                    HdHomeRunSetupFragment.lineups.get(pointer).ChannelLogo = findActionById(ACTION_CHANNEL_LOGO).getDescription().toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The screen closes after saving even if some fields failed to copy.
            requireActivity().getSupportFragmentManager().popBackStack();
        } else if (action.getId() == ACTION_CANCEL) {
            requireActivity().getSupportFragmentManager().popBackStack();
        }
        }


    @Override
    public long onGuidedActionEditedAndProceed(GuidedAction action) {
        // Only edits to the EPG id row rebuild the choices; edits to other rows change nothing
        // here and just fall through to the return.
        if (action.getId() == ACTION_CHANNEL_EPGID) {
                String filter = action.getDescription().toString();
                ArrayList<GuidedAction> acts = new ArrayList<>();
                acts.clear();
                if (HdHomeRunSetupFragment.xmlChannels != null && HdHomeRunSetupFragment.xmlChannels.size() > 0) {
                    for (int i = 0; i < HdHomeRunSetupFragment.xmlChannels.size(); i = i + 1) {
                        // Case-insensitive substring match on id or display name; for example,
                        // filter "bbc" keeps an entry with id "BBCOne.uk" or name "BBC One". An
                        // empty filter keeps every entry, since any string contains "".
                        if ((HdHomeRunSetupFragment.xmlChannels.get(i).getId().toLowerCase().contains(filter.toLowerCase())) ||
                                (HdHomeRunSetupFragment.xmlChannels.get(i).getDisplayName().toLowerCase().contains(filter.toLowerCase()))) {
                            getActivity();
                            String title = HdHomeRunSetupFragment.xmlChannels.get(i).getId();
                            String desc = HdHomeRunSetupFragment.xmlChannels.get(i).getDisplayName();
                            GuidedAction.Builder a2Builder = new GuidedAction.Builder(getActivity());
                            // Keeps the index in the full xmlChannels list, not the position among
                            // matches, so onSubGuidedActionClicked still finds the right entry
                            // after filtering.
                            a2Builder.id(6000 + i);
                            a2Builder.title(title);
                            a2Builder.description(desc);
                            GuidedAction a2 = a2Builder.build();
                            acts.add(a2);
                        }
                    }
                }
                // When nothing matches, the previous sub-actions stay in place rather than being
                // emptied.
                if (acts.size() > 0) {
                    findActionById(ACTION_SELECT_EPGID).setSubActions(acts);
                    // notifyActionChanged needs the row's position, not its id, so the position is
                    // looked up first.
                    int id = findActionPositionById(ACTION_SELECT_EPGID);
                    notifyActionChanged(id);


                }
            }


        return -3L;
    }

    @Override
    public boolean onSubGuidedActionClicked(GuidedAction action) {
        // Only XMLTV choices carry ids of 6000 and up; any other sub-action click is ignored but
        // still returns true.
        if (action.getId() >= 6000) {
            int pos = (int)action.getId() - 6000;
            HdHomeRunSetupFragment.xmlChannels.get(pos).getId();
            HdHomeRunSetupFragment.xmlChannels.get(pos).getDisplayName();
            HdHomeRunSetupFragment.xmlChannels.get(pos).getIcon();
            try {
                // This changes only the row text shown on screen; the lineup entry takes the new
                // EPG id and logo only when Save is pressed. Each row is redrawn by position right
                // after its text is set.
                findActionById(ACTION_CHANNEL_EPGID).setDescription(HdHomeRunSetupFragment.xmlChannels.get(pos).getId());
                notifyActionChanged(findActionPositionById(ACTION_CHANNEL_EPGID));
                findActionById(ACTION_CHANNEL_LOGO).setDescription(HdHomeRunSetupFragment.xmlChannels.get(pos).getIcon());
                notifyActionChanged(findActionPositionById(ACTION_CHANNEL_LOGO));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returning true tells Leanback to collapse the sub-action list after any choice.
        return true;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getString(R.string.setup_edit_channel);
        // This text shows only until onStart replaces it with the channel name.
        String desc = "" + getString(R.string.about_title);
        return new GuidanceStylist.Guidance(title, desc, null, null);
    }




}
