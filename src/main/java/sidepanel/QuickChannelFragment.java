/*
 * Shows a side panel that lists channels sorted by a comparator and filtered by the selected
 * category. The user can scroll to preview a channel and pick actions from a popup, and a channel
 * is tuned when the panel closes. buildItems turns the channel data into a header plus ChannelItem
 * rows. Focus changes set pendingChannelId, and a D-pad key release schedules PreviewRunnable 1.5
 * seconds later. A channel chosen with Watch is left in pendingChannel and tuned in onDestroy;
 * otherwise the last tuned channel is restored. Static fields share the category choice, the popup
 * and the suppressRefresh flag with CategoryFragment and PopupItemClickListener.
 */
package sidepanel;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.VerticalGridView;

import com.solrorio.tv.MainActivity;
import com.solrorio.tv.R;
import com.solrorio.tv.data.Channel;
import com.solrorio.tv.data.GroupItems;
import com.solrorio.tv.livechannels.app.LiveChannelsApplication;
import com.solrorio.tv.util.ChannelUtils;
import com.solrorio.tv.util.Preferences;
import com.solrorio.tuner.util.TvUtils;
import app.tv.playback.AppComponents;
import app.iptv.sync.RecordingManager;
import feature.FeatureGate;
import prefs.SettingsPrefs;
import app.recording.data.Recording;
import widget.KeyInterceptView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class QuickChannelFragment extends BaseSidePanelFragment {

    /**
     * Built once per process from the application context, so every fragment instance sees the
     * same category list.
     */
    public static final GroupItems groupItems;
    /**
     * Index of the chosen category, shared across instances: 0 lists all channels, 1 those whose
     * internal provider flag 1 equals 1, and any other value those whose network affiliation
     * contains the category name. It stays null until the first onCreate reads it from
     * preferences.
     */
    public static Integer selectedGroup;
    /**
     * Set while a CategoryFragment exists, so that a view built in that time skips reselecting and
     * previewing the initial channel; reset after each onCreateView.
     */
    public static boolean suppressRefresh = false;
    /**
     * The current channel popup, created anew by each showMenu and dismissed by the listener and
     * by onDestroyView.
     */
    public static ListPopupWindow popupMenu;
    public final Handler handler = new Handler();
    /**
     * A single instance, so removeCallbacks can cancel a preview that was scheduled earlier.
     */
    public final PreviewRunnable previewRunnable = new PreviewRunnable();
    public final ArrayList allChannels = new ArrayList();
    public final ArrayList items = new ArrayList();
    public Preferences settings;
    /**
     * Channel playing when the panel was created; -1 means none.
     */
    public long initialChannelId = -1L;
    public Channel.DefaultComparator comparator;
    public RecordingManager recordingManager;
    /**
     * Channel focused most recently, previewed after the delay; -1 means there is nothing to
     * preview.
     */
    public long pendingChannelId = -1L;
    /**
     * Set by the Watch entry; when not null, onDestroy tunes to it instead of the last tuned
     * channel.
     */
    public Channel pendingChannel = null;

    static {
        groupItems = new GroupItems(LiveChannelsApplication.appContext);
    }

    @Override
    public final ArrayList buildItems() {
        // Both lists are rebuilt from scratch on every call, so repeated builds don't duplicate
        // rows.
        items.clear();
        allChannels.clear();
        allChannels.addAll(channelData.getChannelList());
        ArrayList sortedChannels = new ArrayList(allChannels);
        // Sorting a copy leaves allChannels in channel-data order.
        Collections.sort(sortedChannels, comparator);
        String group = groupItems.getCanonicalGroup(selectedGroup);
        // The header sits at index 0 and names the category, so the first channel sits at index 1.
        items.add(new HeaderItem(group));
        GroupItem groupItem = new GroupItem();
        for (Channel ch : (ArrayList<Channel>) sortedChannels) {
            // Channels hidden with the browsable flag are left out of every category.
            if (!ch.isBrowsable()) continue;
            ChannelItem ci;
            // selectedGroup is unboxed here, so it must already be set; onCreate fills it when
            // null.
            if (selectedGroup == 0) {
                ci = new ChannelItem(ch);
            } else if (selectedGroup == 1) {
                if (ch.getInternalProviderFlag1() != 1L) continue;
                ci = new ChannelItem(ch);
            } else {
                // Example: with category "Sports" chosen, a channel whose affiliation is "Sports
                // East" is kept, while one with a null affiliation is skipped.
                if (ch.getNetworkAffiliation() == null || TextUtils.isEmpty(group)
                        || !ch.getNetworkAffiliation().contains(group)) continue;
                ci = new ChannelItem(ch);
            }
            items.add(ci);
            groupItem.channels.add(ci);
        }
        Iterator it = items.iterator();
        while (it.hasNext()) {
            Object e = it.next();
            if (!(e instanceof GroupItem)) continue;
            GroupItem g = (GroupItem) e;
            if (g.channels.size() == 1) {
                it.remove();
            }
        }
        return items;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = this.getMainActivity().preferences;
        initialChannelId = this.getMainActivity().getCurrentChannelId();
        comparator = new Channel.DefaultComparator(this.getActivity(), settings);
        // recordingManager stays null when the feature gate is off; the REC menu entry and the REC
        // action both check for that.
        recordingManager = FeatureGate.INSTANCE.isEnabled(this.getMainActivity()) ? AppComponents.get(this.getMainActivity()).getRecordingManager() : null;
        // Because selectedGroup is static, the saved category is read only while it is null; the
        // default 0 shows all channels.
        if (selectedGroup == null) {
            selectedGroup = getContext().getSharedPreferences("ui_settings", 0).getInt("pref_key_group_qcmnu", 0);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        VerticalGridView list = root.findViewById(R.id.side_panel_list);
        list.setOnKeyInterceptListener(new KeyInterceptView(list) {
            @Override
            public final boolean onInterceptKey(KeyEvent event) {
                // react on key release only
                if (event.getAction() == 1) {
                    int keyCode = event.getKeyCode();
                    switch (keyCode) {
                        // D-pad up, down and center: preview the focused channel after a delay
                        case 19:
                        case 20:
                        case 23: {
                            Activity activity = QuickChannelFragment.this.getActivity();
                            // Preview stays enabled when the setting can't be read, since the flag
                            // starts true and the catch leaves it unchanged.
                            boolean earlyauth = true;
                            try {
                                earlyauth = SettingsPrefs.get(activity).getBoolean("EnableChannelPreview", true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Cancelling before reposting debounces the preview: each key within
                            // 1500 ms restarts the timer. Only the channel in pendingChannelId
                            // when the timer finally fires is previewed.
                            QuickChannelFragment.this.handler.removeCallbacks(QuickChannelFragment.this.previewRunnable);
                            if (earlyauth) {
                                QuickChannelFragment.this.handler.postDelayed(QuickChannelFragment.this.previewRunnable, 1500);
                            }
                            break;
                        }
                        // D-pad right: open the categories
                        case 22: {
                            CategoryFragment fragment = new CategoryFragment();
                            QuickChannelFragment.this.getMainActivity().overlayManager.sideFragmentManager.show(fragment, true);
                            break;
                        }
                    }
                }
                // False is returned for every key, so this interceptor never consumes an event
                // after the base handling runs.
                super.onInterceptKey(event);
                return false;
            }
        });
        // When suppressRefresh is set, the selection and the preview are left as they are.
        if (!suppressRefresh) {
            getMainActivity().setChannelBannerVisible(false);
            // Finds the row of initialChannelId, counting the header. Example: with the header at
            // 0 and channels A, B, C where B plays, pos is 2; if the channel isn't in this
            // category, row 0 is selected.
            int pos = -1;
            final Iterator it = items.iterator();
            int i = 0;
            while (it.hasNext()) {
                final Object item = it.next();
                if (item instanceof ChannelItem) {
                    Channel channel = ((ChannelItem)item).channel;
                    if (channel.getId() == initialChannelId) {
                        pos = i;
                        break;
                    }
                }
                ++i;
            }
            if (pos != -1) {
                selectPosition(pos);
            } else {
                selectPosition(0);
            }
            // A preview starts only if the channel playing now differs from the initialChannelId
            // captured in onCreate.
            pendingChannelId = initialChannelId;
            final MainActivity activity1 = this.getMainActivity();
            if (pendingChannelId != -1 && pendingChannelId != activity1.getCurrentChannelId()) {
                activity1.previewChannel(channelData.getChannel(pendingChannelId));
            }
        }
        // Cleared after one use, so the next view creation refreshes again.
        suppressRefresh = false;
        return root;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            // Cancels a queued preview so it can't fire after the panel is gone.
            handler.removeCallbacks(previewRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // With pendingChannel set by Watch, the channel is tuned, saved as last watched and
            // reported as tuned. Otherwise lastTunedChannel is tuned again, replacing any preview
            // shown while browsing.
            if (pendingChannel != null) {
                getMainActivity().tuneToChannel(pendingChannel);
                ChannelUtils.saveLastWatchedChannel(getMainActivity(), pendingChannel);
                getMainActivity().onChannelTuned(pendingChannel.getId());
            } else {
                MainActivity mainActivity = this.getMainActivity();
                mainActivity.tuneToChannel(mainActivity.lastTunedChannel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onDestroyView() {
        // Writes the favorite and browsable changes that the popup actions made in channelData.
        channelData.applyUpdatedValuesToDb();
        try {
            handler.removeCallbacks(previewRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // popupMenu is static, so a popup opened from this panel is closed here before the view
        // goes away.
        if (popupMenu != null) {
            try {
                popupMenu.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroyView();
    }

    @Override
    public final String getTitle() {
        return getString(R.string.side_panel_title_quick_channel_list);
    }

    /**
     * Category list panel: one entry for each category with a non-empty canonical name, with the
     * entry at selectedGroup checked.
     */
    public static final class CategoryFragment extends BaseSidePanelFragment {

        @Override
        public final ArrayList buildItems() {
            ArrayList items = new ArrayList();
            for (int i = 0; i < groupItems.getGroupCount(); ++i) {
                String group = groupItems.getCanonicalGroup(i);
                if (!TextUtils.isEmpty(group)) {
                    CategoryEntry categoryItem = new CategoryEntry(this, group, group);
                    items.add(categoryItem);
                }
            }
            try {
                // The index counts into the built list; failures such as an out-of-range index are
                // printed and leave no entry checked.
                CategoryItem categoryItem = (CategoryItem)items.get((int)selectedGroup);
                categoryItem.setChecked(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return items;
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Raised for as long as this panel exists; see suppressRefresh.
            suppressRefresh = true;
        }

        @Override
        public final void onDestroyView() {
            // Cleared when the category view goes away, so later quick-channel views refresh as
            // usual.
            suppressRefresh = false;
            super.onDestroyView();
        }

        @Override
        public final String getTitle() {
            return getString(R.string.side_panel_title_categories);
        }
    }

    public final class PreviewRunnable implements Runnable {
        @Override
        public final void run() {
            // -1 means no channel has been focused, so nothing is previewed.
            if (pendingChannelId != -1) {
                try {
                    getMainActivity().previewChannel(channelData.getChannel(pendingChannelId));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Row that holds ChannelItems in channels; clicking it does nothing.
     */
    public final class GroupItem extends BaseRowItem {

        public final ArrayList channels = new ArrayList();

        public GroupItem() {
            super(null, null);
        }

        @Override
        public final void bindView(final View view) {
            super.bindView(view);
            TextView titleView = view.findViewById(R.id.title);
        }

        @Override
        public final void onClick() {
        }

        @Override
        public final void onReset() {
            super.onReset();
        }
    }

    /**
     * One channel row; it remembers its bound view so the popup can be anchored to it.
     */
    public final class ChannelItem extends BaseChannelItem {

        public View anchorView;

        public ChannelItem(final Channel channel) {
            super(channel, channelData, random);
        }

        @Override
        public final void onSelect() {
            // Only records the focused channel; the preview itself waits for PreviewRunnable.
            final long id = channel.getId();
            pendingChannelId = id;
        }
		
		
        @Override
        public final void showMenu() {
			final QuickChannelFragment fragment = QuickChannelFragment.this;
            final MainActivity context = fragment.getMainActivity();
            final View anchorView = this.anchorView;
            // Replaces the static popup, so PopupItemClickListener and onDestroyView act on this
            // one.
            popupMenu = new ListPopupWindow(context);
            List<String> items = new ArrayList<>();
            items.add("▶ Watch");
            items.add("♡ Favorite");
            // Whether REC is offered depends on the channel tuned in the player
            // (channelTuner.currentChannel). The label then depends on whether this row's channel
            // has a recording.
            boolean canRecord = fragment.recordingManager != null && fragment.recordingManager.canRecord(fragment.getMainActivity().channelTuner.currentChannel);
            if (canRecord) {
                Recording r = null;
                if (channel != null && fragment.recordingManager != null) {
                    r = fragment.recordingManager.getRecordingForChannel(channel.getId());
                }
                boolean isRecording = r != null;
                items.add(isRecording ? "□ Stop REC" : "● REC");
            }
            // The entry order must match PopupItemClickListener, which maps positions 0 to 3 to
            // choices 1 to 4 and treats a 3-entry list as lacking REC.
            items.add("    Categories");
            // Equals minus the row height, lifting the popup by one row so it lines up with the
            // anchored row. Example: a row spanning 100 to 160 px gives -60.
            final int verticalOffset = anchorView.getTop() - anchorView.getBottom();
            final int itemHeightDp = 35;
            // 35 dp per entry: 4 entries give 140 dp and 3 give 105 dp, converted to pixels below.
            final int height = (int) ((items.size() + 0) * itemHeightDp);
            final int width = (int) TvUtils.dpToPx(150, fragment.getMainActivity());
            final int height_in_pixel = (int) TvUtils.dpToPx(height, fragment.getMainActivity());
            final float density = fragment.getMainActivity().getResources().getDisplayMetrics().density;
            // 48 dp in pixels; at density 2.0 this is 96, so the epicenter square extends 48 px on
            // each side of (width, verticalOffset).
            final int t = (int)((float)48 * density);
            final Rect epicenterRect = new Rect(width - t / 2, verticalOffset - t / 2, width + t / 2, verticalOffset + t / 2);
            // Shifting left by the full width puts the popup's right edge at the row's left edge.
            popupMenu.setHorizontalOffset(-width);
            popupMenu.setVerticalOffset(verticalOffset);
            // setEpicenterBounds is only available from API 29.
            if (Build.VERSION.SDK_INT >= 29) {
                popupMenu.setEpicenterBounds(epicenterRect);
            }
            final ArrayAdapter adapter = new ArrayAdapter(context, R.layout.list_item_simple, items);
            popupMenu.setAdapter(adapter);
            popupMenu.setModal(true);
            popupMenu.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(fragment.getMainActivity(), R.color.channel_card_meta_background)));
            popupMenu.setAnchorView(anchorView);
            popupMenu.setWidth(width);
            popupMenu.setHeight(height_in_pixel);
            popupMenu.setModal(true);
            // The row is passed so the listener can refresh it after a favorite change.
            popupMenu.setOnItemClickListener(new PopupItemClickListener(fragment, channel, this));
            popupMenu.show();
        }

        @Override
        public final void bindView(final View view) {
            super.bindView(view);
            // Kept as the popup anchor for showMenu.
            anchorView = view;
        }

        @Override
        public final void onReset() {
            super.onReset();
        }
    }
}
