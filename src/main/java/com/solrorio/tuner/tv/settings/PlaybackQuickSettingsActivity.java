package com.solrorio.tuner.tv.settings;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.solrorio.tuner.model.AvContent;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.sync.SynchronizeDataJobService;

import app.media.tv.input.channels.data.ChannelRepository;
import app.media.tv.input.channels.model.Channel;
import app.media.tv.input.channels.model.ChannelExtras;
import app.tuner.core.R;
import app.tuner.core.billing.PremiumChecker;
import app.tuner.core.favorites.FavoritesStore;
import app.tuner.core.ui.options.ChannelListener;
import app.tuner.core.ui.options.OptionsAdapterBase;
import app.tuner.core.ui.playback.ChannelState;
import app.tuner.core.ui.playback.PlaybackState;
import app.tuner.core.ui.settings.items.SettingsItem;
import app.tuner.core.util.ChannelEditor;
import app.tuner.core.util.ContentWriter;
import app.tuner.core.util.IptvServiceLookup;
import app.tuner.core.util.MultiEpgLookup;
import app.tuner.core.util.NoticeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Side panel Activity that shows options for the current channel.
 */
public class PlaybackQuickSettingsActivity extends Activity implements
        ChannelListener,
        NumberPicker.OnValueChangeListener {
    public NoticeHelper noticeHelper;
    public IptvService iptvService;

    public VerticalGridView gridView;

    /**
     * Static, so these values are shared by every instance in the process and outlive a single
     * activity. applyChannel and refreshOptions overwrite them on each load.
     */
    public static String channelName = "Channel Name";
    public static String currentEpgId = "None";
    public static String channelNumber = "0";
    public static int epgIdValue = 0;

    public static Channel currentChannel;

    public static TextView titleView;

    /**
     * Set in onCreate and used by the option handlers for resources and notices.
     */
    public static Context activityContext;

    public MultiEpgLookup multiLookup = null;

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        String updatedValue = "" + newVal;
    }

    /**
     * Thin subclass that passes the option array to OptionsAdapterBase.
     */
    public class OptionsAdapter extends OptionsAdapterBase {
        public OptionsAdapter(Activity activity, SettingsItem[] options) {
            super(activity, options);
        }
    }

    public class OptionViewHolder extends RecyclerView.ViewHolder {
        public OptionViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Copies name, stripped number and IPTV service from the channel into the shared fields, then
     * rebuilds the options. A null channel still rebuilds them, using the old values.
     */
    public void applyChannel(Channel channel) {
        currentChannel = channel;

        if (currentChannel != null) {
            String display_name = currentChannel.displayName;

            if (display_name != null) {
                channelName = display_name;
            } else {
                channelName = "";
            }

            String channelNumberStr = currentChannel.number;

            if (channelNumberStr != null) {
                String emptyCLI = "-";
                // Only the first dash counts, and only when it is not the first character. "0-12"
                // gives index 1 and becomes "12", "0-1-2" becomes "1-2", while "12" and "-5" stay
                // as they are.
                int emptyCLINdx = channelNumberStr.indexOf(emptyCLI);
                int startNumberNdx = 0;

                if (emptyCLINdx > 0) {
                    // A dash after the first character means the channel number
                    // is preceded by a prefix such as "0-".
                    startNumberNdx = emptyCLINdx + 1;

                    channelNumberStr = currentChannel.number.substring(startNumberNdx);
                } else {
                    channelNumberStr = currentChannel.number;
                }

                channelNumber = channelNumberStr;
            } else {
                channelNumber = "";
            }

            // internalProviderFlag4 is the key used to look up the IPTV service, here and in every
            // write below.
            iptvService = new IptvServiceLookup(activityContext).getService(currentChannel.internalProviderFlag4);

        }
        refreshOptions();
    }

    /**
     * Builds the four panel entries from currentChannel. This runs again after every change so
     * labels and the add or remove choice stay current.
     */
    public final void refreshOptions() {

        final SettingsItem[] options = new SettingsItem[4];

        try {
            // Reset before reading so a channel with no usable epg_id shows "None" instead of the
            // previous channel's value.
            epgIdValue = 0;
            currentEpgId = "None";

            if (currentChannel != null) {
                channelName = currentChannel.displayName;

                try {
                    epgIdValue = 0;
                    currentEpgId = "None";
                    // A missing or non-numeric epg_id throws NumberFormatException. Only
                    // ExtrasException is caught here, so it reaches the outer catch, which shows
                    // the error toast and finishes.
                    epgIdValue = Integer.parseInt((String) currentChannel.getExtras().get("epg_id"));

                    String serviceKey = null;

                    if (iptvService == null) {
                        iptvService = new IptvServiceLookup(activityContext).getService(currentChannel.internalProviderFlag4);
                        if (iptvService != null) {
                            serviceKey = iptvService.getServiceName();
                        }
                    } else {
                        serviceKey = iptvService.getServiceName();
                    }

                    // An epg id of 0 means none is set, matching the "0" that resetEPGID writes.
                    // The lookup runs only when the id is set and a service was found.
                    if ((epgIdValue != 0) && (serviceKey != null)) {
                        multiLookup = new MultiEpgLookup(getApplication(), "multi");

                        multiLookup.setEpgId(epgIdValue);

                        // The label falls back to "None" when the lookup has no match for the id.
                        if (multiLookup.epg != null)
                            currentEpgId = multiLookup.epg.getId();
                        else
                            currentEpgId = "None";
                    }
                } catch (ChannelExtras.ExtrasException e) {
                    // do nothing
                }
            }

            ((TextView) findViewById(R.id.title)).setText(getString(R.string.edit_channel_options, channelName));

            options[0] = new SettingsItem(getString(R.string.edit_channel_epg) + " (" + currentEpgId + ")") {

                @Override
                public void onSelect() {
                    // Options 0 to 2 require premium. The channel number option below does not.
                    if (PremiumChecker.isPremium(PlaybackQuickSettingsActivity.this)) {
                        Intent intent = new Intent(PlaybackQuickSettingsActivity.this, OnScreenSettingsActivity.class);
                        intent.putExtra("TITLE", activityContext.getResources().getString(R.string.select_epg_id) + " " + channelName);
                        intent.putExtra("CURR_EPGID", currentEpgId);

                        // Request code 101 is handled in onActivityResult, which refreshes the
                        // options and shows the changed-EPG notice.
                        PlaybackQuickSettingsActivity.this.startActivityForResult(intent, 101);
                    } else {
                        noticeHelper.showNotice(activityContext.getResources().getString(R.string.billing_premium_feature), activityContext.getResources().getString(R.string.notice), "");
                    }
                }
            };

            options[1] = new SettingsItem(getString(R.string.reset_epg_id)) {

                @Override
                public void onSelect() {
                    if (PremiumChecker.isPremium(PlaybackQuickSettingsActivity.this)) {
                        if (currentChannel != null) {
                            String EPG_EXTRA = "0";

                            Application app = getApplication();

                            boolean isSuccess = resetEPGID(app, EPG_EXTRA, currentChannel);

                            if (isSuccess) {
                                // Reloads from the repository so the EPG label shows the reset
                                // value and not the cached extras.
                                loadCurrentChannel();

                                noticeHelper.showNotice(activityContext.getResources().getString(R.string.epg_id_is_reset), activityContext.getResources().getString(R.string.notice), "");
                            }
                        }
                    } else {
                        noticeHelper.showNotice(activityContext.getResources().getString(R.string.billing_premium_feature), activityContext.getResources().getString(R.string.notice), "");
                    }
                }
            };


            // A number starting with "0-" marks a favorite, so this choice decides whether the
            // panel offers adding or removing. With no current channel the remove entry is built,
            // but its handler does nothing without a channel.
            if ((currentChannel != null) && !currentChannel.number.startsWith("0-")) {
                options[2] = new SettingsItem(getString(R.string.add_to_favorites)) {

                    @Override
                    public void onSelect() {
                        if (PremiumChecker.isPremium(PlaybackQuickSettingsActivity.this)) {
                            if (currentChannel != null) {
                                boolean isSuccess = false;

                                String prevChNumber = currentChannel.number;

                                String curChNumber = "0-";

                                if (!currentChannel.number.startsWith(curChNumber)) {
                                    // "12" becomes "0-12". A number that already carries the
                                    // prefix is kept, so adding twice never gives "0-0-12".
                                    curChNumber = curChNumber + currentChannel.number;
                                } else {
                                    curChNumber = currentChannel.number;
                                }

                                // The prefix is set on the shared currentChannel before
                                // editChannel, so the edited copy and the saved channel both carry
                                // it.
                                currentChannel.setNumber(curChNumber);

                                Channel newChannel = ChannelEditor.editChannel(PlaybackQuickSettingsActivity.this,
                                        currentChannel,
                                        null,
                                        null, null);

                                if (newChannel != null) {
                                    ChannelRepository.saveChannel(PlaybackQuickSettingsActivity.this, PremiumChecker.getAccount(), newChannel);

                                    int favepgid_extra = 0;
                                    String fav_extra = null;
                                    String logoUrl_extra = null;

                                    try {
                                        if (!(currentChannel.getExtras() == null && currentChannel.getExtras().get("epg_id") == null)) {
                                            favepgid_extra = Integer.parseInt(currentChannel.getExtras().get("epg_id").toString());
                                        }

                                        if (!(currentChannel.getExtras() == null && currentChannel.getExtras().get("channel_logo") == null)) {
                                            logoUrl_extra = currentChannel.getExtras().get("channel_logo").toString();
                                        }

                                        if (!(currentChannel.getExtras() == null && currentChannel.getExtras().getData() == null)) {
                                            fav_extra = currentChannel.getExtras().getData();
                                        }
                                    } catch (ChannelExtras.ExtrasException e) {
                                        // keep the values read so far
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }


                                    try {
                                        // The trailing "yes" is passed when adding and "no" when
                                        // removing. Both the current and previous numbers go into
                                        // the favorite record.
                                        AvContent currentContent = new AvContent(newChannel.displayName, logoUrl_extra, newChannel.description, newChannel.link, fav_extra, favepgid_extra, curChNumber, prevChNumber, "yes");
                                        IptvService contentService = new IptvServiceLookup(PlaybackQuickSettingsActivity.this).getService(newChannel.internalProviderFlag4);

                                        // isSuccess comes only from the write. Exceptions are
                                        // printed and leave it false, so the failure notice is
                                        // shown.
                                        isSuccess = new ContentWriter(PlaybackQuickSettingsActivity.this, contentService).write(currentContent);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }


                                if (isSuccess) {
                                    // Rebuilding the options swaps the add entry for the remove
                                    // entry now that the number carries "0-".
                                    refreshOptions();
                                    try {
                                        // A failed sync start is only logged, so the success
                                        // notice still appears.
                                        SynchronizeDataJobService.startSync(PlaybackQuickSettingsActivity.this, "FAV");

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    noticeHelper.showNotice(activityContext.getResources().getString(R.string.add_to_favorites_notice_true), activityContext.getResources().getString(R.string.add_to_favorites_notice_title), "");
                                } else {
                                    noticeHelper.showNotice(activityContext.getResources().getString(R.string.add_to_favorites_notice_false), activityContext.getResources().getString(R.string.add_to_favorites_notice_title), "");
                                }
                            }
                        } else {
                            noticeHelper.showNotice(activityContext.getResources().getString(R.string.billing_premium_feature), activityContext.getResources().getString(R.string.notice), "");
                        }
                    }
                };
            } else {
                options[2] = new SettingsItem(getString(R.string.remove_from_favorites)) {

                    @Override
                    public void onSelect() {
                        if (PremiumChecker.isPremium(PlaybackQuickSettingsActivity.this)) {
                            if (currentChannel != null) {
                                Application app = getApplication();

                                boolean isSuccess = false;

                                // must have the "0-" characters
                                String curChNumber = currentChannel.number.substring(2);

                                String prevChNumber = currentChannel.number;

                                currentChannel.setNumber(curChNumber);

                                Channel newChannel = ChannelEditor.editChannel(app,
                                        currentChannel,
                                        null,
                                        null,
                                        null);


                                // The channel with the stripped number is saved before the
                                // favorites list changes. isSuccess reflects only the favorites
                                // step.
                                if (newChannel != null) {

                                    ChannelRepository.saveChannel(app, PremiumChecker.getAccount(), newChannel);

                                    int favepgid_extra = 0;
                                    String fav_extra = null;
                                    String logoUrl_extra = null;


                                    try {
                                        if (!(currentChannel.getExtras() == null && currentChannel.getExtras().get("epg_id") == null)) {
                                            favepgid_extra = Integer.parseInt(currentChannel.getExtras().get("epg_id").toString());
                                        }

                                        if (!(currentChannel.getExtras() == null && currentChannel.getExtras().get("channel_logo") == null)) {
                                            logoUrl_extra = currentChannel.getExtras().get("channel_logo").toString();
                                        }

                                        if (!(currentChannel.getExtras() == null && currentChannel.getExtras().getData() == null)) {
                                            fav_extra = currentChannel.getExtras().getData();
                                        }
                                    } catch (ChannelExtras.ExtrasException e) {
                                        // keep the values read so far
                                    }


                                    AvContent currentContent = new AvContent(newChannel.displayName, newChannel.link, logoUrl_extra, newChannel.description, fav_extra, favepgid_extra, prevChNumber, curChNumber, "no");

                                    IptvService contentService = new IptvServiceLookup(app).getService(newChannel.internalProviderFlag4);

                                    FavoritesStore favoritesStore = new FavoritesStore(app);

                                    String currService = null;
                                    List<AvContent> listContents = null;
                                    if (contentService != null) {
                                        currService = contentService.getServiceName();
                                        listContents = favoritesStore.loadFavorites(currService);
                                    }

                                    // Maps each favorite's content link to its position in the list
                                    Map<String, Integer> favMap = new TreeMap<String, Integer>();

                                    int mapHtr = 0;

                                    if ((listContents != null) && (!listContents.isEmpty())) {
                                        while (mapHtr < listContents.size()) {
                                            favMap.put(listContents.get(mapHtr).getContentLink(), mapHtr);

                                            mapHtr++;
                                        }
                                    }

                                    String service;
                                    // Indexes from favMap come from the first loaded list but are
                                    // applied to this second one. The link equality check below
                                    // guards against the two lists differing.
                                    ArrayList<AvContent> favoriteContents = favoritesStore.loadFavorites(currService);
                                    int favRemovedNdx;

                                    if ((currentContent.getContentLink() != null) &&
                                            (favMap.get(currentContent.getContentLink()) != null) &&
                                            (!favoriteContents.isEmpty())) {
                                        if (favMap.get(currentContent.getContentLink()) > -1) {
                                            favRemovedNdx = favMap.get(currentContent.getContentLink());

                                            AvContent evContent = favoriteContents.get(favRemovedNdx);
                                            // Removal and save happen only when the entry at that
                                            // index has the same link. Otherwise isSuccess stays
                                            // false and the failure notice is shown.
                                            if (evContent.getContentLink().equals(currentContent.getContentLink())) {
                                                favoriteContents.remove(favRemovedNdx);
                                                favMap.remove(currentContent.getContentLink());

                                                favoritesStore.saveFavorites(currService, favoriteContents);

                                                if (contentService != null) {
                                                    service = contentService.getServiceName();
                                                    favoritesStore.loadFavorites(service);
                                                }

                                                isSuccess = true;
                                            }


                                        }
                                    }

                                }

                                if (isSuccess) {
                                    refreshOptions();
                                    try {
                                        SynchronizeDataJobService.startSync(PlaybackQuickSettingsActivity.this.getApplication(), "FAV");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    noticeHelper.showNotice(activityContext.getResources().getString(R.string.remove_favorite_notice_true), activityContext.getResources().getString(R.string.add_to_favorites_notice_title), "");
                                } else {
                                    noticeHelper.showNotice(activityContext.getResources().getString(R.string.remove_favorite_notice_false), activityContext.getResources().getString(R.string.add_to_favorites_notice_title), "");
                                }
                            }
                        } else {
                            noticeHelper.showNotice(activityContext.getResources().getString(R.string.billing_premium_feature), activityContext.getResources().getString(R.string.notice), "");
                        }
                    }
                };
            }

            // channelNumber has any "0-" prefix already stripped by applyChannel, so the editor
            // never sees the favorites marker.
            options[3] = new SettingsItem(getString(R.string.edit_channel_no, channelNumber)) {

                @Override
                public void onSelect() {
                    Intent intent = new Intent(PlaybackQuickSettingsActivity.this, OnScreenChNActivity.class);
                    intent.putExtra("TITLE", activityContext.getResources().getString(R.string.current_channel_no, channelNumber));
                    intent.putExtra("CURR_CHNO", channelNumber);

                    PlaybackQuickSettingsActivity.this.startActivityForResult(intent, 201);

                }
            };

        } catch (Exception e) {
            Toast.makeText(this, R.string.toast_error_sorry, Toast.LENGTH_SHORT).show();
            PlaybackQuickSettingsActivity.this.finish();

            return;
        }


        // Docks the panel to the right edge at full height, with width from side_panel_width.
        // onStart applies the same layout.
        final WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        windowParams.width = getResources()
                .getDimensionPixelSize(R.dimen.side_panel_width);
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(windowParams);

        gridView = findViewById(R.id.list);
        gridView.setAdapter(new OptionsAdapter(this, options));
    }

    public final void loadCurrentChannel() {
        // ChannelState.selectedChannel takes precedence over PlaybackState.lastChannel. If neither
        // has a key, the static currentChannel keeps whatever an earlier load left in it.
        if ((ChannelState.selectedChannel != null) &&
                (ChannelState.selectedChannel.getChannelKey() != null)) {

            currentChannel = ChannelRepository.loadChannel(this, ChannelState.selectedChannel.getChannelKey());
        } else if ((PlaybackState.lastChannel != null) &&
                (PlaybackState.lastChannel.getChannelKey() != null)) {
            currentChannel = ChannelRepository.loadChannel(this, PlaybackState.lastChannel.getChannelKey());
        }

        // If no channel could be loaded, the panel closes with a notice asking to wait for tuning.
        if (currentChannel != null)
            applyChannel(currentChannel);
        else {
            noticeHelper.showNotice(activityContext.getResources().getString(R.string.wait_for_channel_to_tune), activityContext.getResources().getString(R.string.notice), "");

            PlaybackQuickSettingsActivity.this.finish();
        }
    }


    /**
     * Writes EPG_EXTRA into the channel through editChannel, saves it and rewrites its content
     * record with an epg id of 0. The result is true for any non-null channel, whatever write
     * returns.
     */
    private boolean resetEPGID(Application app, String EPG_EXTRA, Channel mChannel) {
        boolean isSuccess = false;

        if (mChannel != null) {
            int favepgid_extra;
            String logoUrl_extra;

            String flagMessage = "resetEPGID()  channel.getInternalProviderFlag4 : " + mChannel.internalProviderFlag4;
            String nameMessage = "resetEPGID()  channel.getDisplayName : " + mChannel.displayName;

            String data1 = EPG_EXTRA;
            String data2 = null;


            // data2 is null, so only the epg value is passed as new data.
            Channel newChannel = ChannelEditor.editChannel(app, mChannel,
                    data1,
                    data2);

            ChannelRepository.saveChannel(app, PremiumChecker.getAccount(), newChannel);

            String newFlagMessage = "resetEPGID()  mChannel.getInternalProviderFlag4 : " + newChannel.internalProviderFlag4;


            favepgid_extra = 0;
            logoUrl_extra = null;

            try {
                if (!(mChannel.getExtras() == null && mChannel.getExtras().get("channel_logo") == null)) {
                    logoUrl_extra = mChannel.getExtras().get("channel_logo").toString();
                }

            } catch (ChannelExtras.ExtrasException e) {
                // NOTE: There's no existing channel logo url
            }


            // The channel's link is passed in the position named channel_number.
            String channel_number = newChannel.link;

            AvContent currentContent = new AvContent(
                    newChannel.displayName,
                    logoUrl_extra,
                    newChannel.description,
                    channel_number,
                    newChannel.getExtras().getData(),
                    favepgid_extra
            );

            IptvService contentService = new IptvServiceLookup(app).getService(newChannel.internalProviderFlag4);
            String lookupMessage = "resetEPGID()  getInternalProviderFlag4 : " + newChannel.internalProviderFlag4;
            String serviceMessage = "resetEPGID()  iptvService : " + contentService;
            new ContentWriter(app, contentService).write(currentContent);

            isSuccess = true;
        }
        return isSuccess;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        // The options read this static context, so it must be set before loadCurrentChannel runs
        // in onStart.
        activityContext = this;

        setContentView(R.layout.activity_quick_settings);
        titleView = findViewById(R.id.title);
        // Shown until refreshOptions replaces it with the channel title.
        titleView.setText(getString(R.string.processing));


        Intent settingsIntent = getIntent();
        final String streamUrl = settingsIntent.getStringExtra("TV_CHANNEL_URL");

        noticeHelper = new NoticeHelper(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        loadCurrentChannel();
    }

    @Override
    public void onStart() {
        super.onStart();

        final WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        windowParams.width = getResources()
                .getDimensionPixelSize(R.dimen.side_panel_width);
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(windowParams);

        gridView = findViewById(R.id.list);
        // An empty adapter is set until loadCurrentChannel builds the real options.
        gridView.setAdapter(new OptionsAdapter(this, null));

        // onResume calls this again, so the channel is loaded twice when the panel opens.
        loadCurrentChannel();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // onActivityResult runs before onResume, which reloads the channel after this refresh.
        if ((requestCode == 101) && (resultCode == RESULT_OK)) {
            refreshOptions();

            noticeHelper.showNotice(activityContext.getResources().getString(R.string.epg_id_changed), activityContext.getResources().getString(R.string.notice), "");
        }

        // Code 301 only refreshes the options, with no notice.
        if ((requestCode == 301) && (resultCode == RESULT_OK)) {
            refreshOptions();
        }
    }
}
