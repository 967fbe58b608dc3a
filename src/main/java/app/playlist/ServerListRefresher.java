/*
 * Rebuilds the Jellyfin service form each time server discovery reports, replacing every action of
 * JsonPlaylistFragment. The fragment's "arg.db.index" argument decides between a new service (-1)
 * and editing a stored one, which changes the row ids and the prefilled values. The channel-prefix
 * and transcode choices live in static fields of JsonPlaylistFragment that are shared with its
 * click handlers; editing loads them from the stored service before the rows are drawn.
 */
package app.playlist;

import android.text.InputType;

import androidx.leanback.widget.GuidedAction;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tv.R;

import org.jellyfin.sdk.model.api.ServerDiscoveryInfo;

import java.util.ArrayList;

/**
 * Posted on the UI thread each time server discovery reports. It replaces the processing row of
 * JsonPlaylistFragment with the Jellyfin form: the servers found on the network (picking one fills
 * in the address), the server address, user name and password, the channel prefix and transcode
 * options and the step's commands. The ids are the ones the fragment's click handlers read: 1017,
 * 6 and 7 for a new service, 1027, 16 and 17 when editing the stored one.
 */
public final class ServerListRefresher implements Runnable {
    public final JsonPlaylistFragment fragment;

    public ServerListRefresher(JsonPlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        JsonPlaylistFragment f = fragment;
        // Discovery can report after the screen was left; there is nothing to show then.
        if (!f.isAdded()) {
            return;
        }
        // -1 marks a new service; any other value is a row id from 1027 up, where 1027 is the
        // first stored service.
        long dbIndex = f.getArguments().getLong("arg.db.index");
        boolean isNew = dbIndex == -1;
        // The stored service is found by subtracting the 1027 base, so an index of 1029 reads
        // services.get(2).
        IptvService stored = isNew ? null : JsonPlaylistFragment.services.get((int) (dbIndex - 1027));
        ArrayList<GuidedAction> actions = new ArrayList<>();

        // Servers found on the network, as sub-actions of row 4 numbered from 3000 in discovery
        // order.
        if (!f.discoveredServers.isEmpty()) {
            ArrayList<GuidedAction> found = new ArrayList<>();
            for (int i = 0; i < f.discoveredServers.size(); i++) {
                ServerDiscoveryInfo server = (ServerDiscoveryInfo) f.discoveredServers.get(i);
                GuidedAction.Builder serverBuilder = new GuidedAction.Builder(f.getActivity());
                // Ids follow list order, so the third server found gets 3002.
                serverBuilder.id(3000 + i);
                // Only the address is shown: onSubGuidedActionClicked takes the row's text as the
                // address to use.
                serverBuilder.title(server.getAddress());
                found.add(serverBuilder.build());
            }
            GuidedAction.Builder foundBuilder = new GuidedAction.Builder(f.getActivity());
            foundBuilder.id(4);
            foundBuilder.title(R.string.jellyfin_discovered_servers);
            // The description is formatted with the number of servers, for example 2 when two were
            // found.
            foundBuilder.description(f.getString(R.string.jellyfin_discovered_servers_desc, found.size()));
            foundBuilder.subActions(found);
            actions.add(foundBuilder.build());
        }

        // A hidden service shows a mask; the click handler then keeps the stored address.
        String url = isNew ? "http://" : (stored.isHidden() ? "**********" : stored.getPlaylistUrl());
        GuidedAction.Builder urlBuilder = new GuidedAction.Builder(f.getActivity());
        urlBuilder.id(isNew ? 1017 : 1027);
        urlBuilder.title(R.string.enter_service_url);
        urlBuilder.description(url);
        urlBuilder.descriptionEditable(true);
        urlBuilder.descriptionEditInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        actions.add(urlBuilder.build());

        GuidedAction.Builder userBuilder = new GuidedAction.Builder(f.getActivity());
        userBuilder.id(isNew ? 6 : 16);
        userBuilder.title(R.string.username);
        // A missing stored user name shows as an empty field rather than null.
        userBuilder.description(isNew || stored.getXcUsername() == null ? "" : stored.getXcUsername());
        userBuilder.descriptionEditable(true);
        actions.add(userBuilder.build());

        GuidedAction.Builder passwordBuilder = new GuidedAction.Builder(f.getActivity());
        passwordBuilder.id(isNew ? 7 : 17);
        passwordBuilder.title(R.string.password);
        passwordBuilder.description(isNew || stored.getXcPassword() == null ? "" : stored.getXcPassword());
        passwordBuilder.descriptionEditable(true);
        // The password variation makes the edit field hide what is typed.
        passwordBuilder.descriptionEditInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        actions.add(passwordBuilder.build());

        // The options start from the stored service, so saving without touching them keeps it.
        if (!isNew) {
            // A stored value of exactly 1 means on; any other value turns the option off. For a
            // new service the flags keep whatever they already held.
            JsonPlaylistFragment.channelPrefixEnabled = stored.getChannelPrefix() == 1;
            JsonPlaylistFragment.intOption1Enabled = stored.getIntOption1() == 1;
        }
        // Rows 93 and 94 take their state from the shared static flags at the time the form is
        // rebuilt.
        JsonPlaylistFragment.addActionItem(actions, 93, f.getString(R.string.setup_channel_prefix_title),
                f.getString(R.string.setup_channel_prefix_desc), JsonPlaylistFragment.channelPrefixEnabled);
        JsonPlaylistFragment.addActionItem(actions, 94, f.getString(R.string.jellyfin_transcode_title),
                f.getString(R.string.jellyfin_transcode_desc), JsonPlaylistFragment.intOption1Enabled);

        // 5 validates (and, when editing, saves first); the others exist only for a stored service.
        addCommand(actions, 5, isNew ? R.string.continue_txt : R.string.save);
        if (!isNew) {
            addCommand(actions, 0, R.string.setup_set_genres);
            addCommand(actions, 92, R.string.clear_cache);
            addCommand(actions, 2, R.string.delete);
        }
        // setActions replaces the whole list, so each discovery report redraws every row from the
        // current data.
        f.setActions(actions);
    }

    /**
     * Adds a plain row with only an id and a title, which the fragment's click handler tells apart
     * by id.
     */
    private void addCommand(ArrayList<GuidedAction> actions, long id, int titleRes) {
        GuidedAction.Builder builder = new GuidedAction.Builder(fragment.getActivity());
        builder.id(id);
        builder.title(titleRes);
        actions.add(builder.build());
    }
}
