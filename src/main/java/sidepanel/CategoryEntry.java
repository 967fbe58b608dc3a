package sidepanel;

import android.content.Context;

/**
 * A channel group in the categories panel. Picking it makes it the quick channel list's group,
 * stores it as the "pref_key_group_qcmnu" UI setting and goes back to the list.
 */
public final class CategoryEntry extends CategoryItem {
    public final BaseSidePanelFragment fragment;
    public final String group;

    public CategoryEntry(BaseSidePanelFragment fragment, String title, String group) {
        super(title);
        this.fragment = fragment;
        this.group = group;
    }

    @Override
    public void onClick() {
        int index = QuickChannelFragment.groupItems.indexOf(group);
        if (index < 0) {
            return;
        }
        QuickChannelFragment.selectedGroup = index;
        fragment.getActivity().getSharedPreferences("ui_settings", Context.MODE_PRIVATE).edit()
                .putInt("pref_key_group_qcmnu", index).apply();
        fragment.getFragmentManager().popBackStack();
    }
}
