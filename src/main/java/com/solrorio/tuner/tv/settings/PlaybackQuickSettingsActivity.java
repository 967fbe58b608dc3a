/*
 * Shows a right-hand side panel with four actions for the channel being watched: edit the EPG id,
 * reset it, add or remove the channel as a favorite, and edit the channel number. On start and
 * resume, loadCurrentChannel reads the channel again from the provider. applyChannel then works
 * out the displayed name and number, and refreshOptions builds the actions and installs them in
 * the list. The actions run later, on a click, and read the static fields filled by those methods,
 * so those fields hold the panel's shared state. A channel counts as a favorite when its display
 * number starts with "0-". Results from the EPG picker (101) and from request 301 trigger a
 * rebuild.
 */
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

import com.solrorio.tuner.util.ChannelImporter;
import com.solrorio.tuner.util.ChannelUtil;
import com.solrorio.tuner.util.ContentMerger;
import com.solrorio.tuner.util.ToastHelper;
import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.galmetix.media.tv.companionlibrary.model.ChannelModelData;
import app.tuner.core.R;
import app.playlist.PrefsHelper;
import app.settings.ui.PlaybackQuickSettingsAdapter;
import app.playback.TvInputSessionImpl;
import options.Action;
import com.solrorio.tuner.util.IptvServiceLoader;
import tvcontract.ChannelUriHelper;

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
    /**
     * Created in onCreate and used for every notice; any action or load that runs before onCreate
     * would find it null.
     */
    public ToastHelper noticeHelper;
    /**
     * Cached by applyChannel from the channel's playlistId; refreshOptions loads it itself only
     * when it is still null.
     */
    public IptvService iptvService;

    public VerticalGridView gridView;

    /**
     * Static, so the label values are shared by all instances and outlive the Activity;
     * refreshOptions and applyChannel overwrite them on every load.
     */
    public static String channelName = "Channel Name";
    public static String currentEpgId = "None";
    public static String channelNumber = "0";
    /**
     * Parsed from the channel's "epg_id" extra; 0 means no id, and then no lookup is made.
     */
    public static int epgIdValue = 0;

    /**
     * Static, so a channel loaded by an earlier panel is still here when a new one opens;
     * loadCurrentChannel falls back to it when no channel is playing.
     */
    public static ChannelInfo currentChannel;

    public static TextView titleView;

    /**
     * Set in onCreate; the action callbacks use it to read string resources, so they depend on
     * onCreate having run.
     */
    public static Context activityContext;

    /**
     * Replaced by a new lookup on each refresh that has both a nonzero EPG id and a resolved
     * service name.
     */
    public MultiEpgLookup multiLookup = null;

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        String updatedValue = "" + newVal;
    }

    /**
     * Thin subclass that passes the option array to PlaybackQuickSettingsAdapter.
     */
    public class OptionsAdapter extends PlaybackQuickSettingsAdapter {
        /**
         * onStart passes null so the list exists before any channel is loaded; refreshOptions
         * passes the filled four-entry array.
         */
        public OptionsAdapter(Activity activity, Action[] options) {
            super(activity, options);
        }
    }

    public class OptionViewHolder extends RecyclerView.ViewHolder {
        public OptionViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Stores the channel in the static field and derives the labels. A null display name becomes
     * "" and a null number becomes "". A number with a dash after its first character keeps only
     * the part after that dash. refreshOptions runs even for a null channel and then shows the
     * values left from earlier.
     */
    public void applyChannel(ChannelInfo channel) {
        currentChannel = channel;

        if (currentChannel != null) {
            String display_name = currentChannel.displayName;

            if (display_name != null) {
                channelName = display_name;
            } else {
                channelName = "";
            }

            String channelNumberStr = currentChannel.displayNumber;

            if (channelNumberStr != null) {
                String emptyCLI = "-";
                int emptyCLINdx = channelNumberStr.indexOf(emptyCLI);
                int startNumberNdx = 0;

                if (emptyCLINdx > 0) {
                    // A dash after the first character means the channel number
                    // is preceded by a prefix such as "0-".
                    startNumberNdx = emptyCLINdx + 1;

                    // Only the first dash counts: "0-12" gives "12", and "0-12-3" gives "12-3".
                    // "-5" keeps its dash because the index is 0, and "12" has no dash (-1), so it
                    // stays as it is.
                    channelNumberStr = currentChannel.displayNumber.substring(startNumberNdx);
                } else {
                    channelNumberStr = currentChannel.displayNumber;
                }

                channelNumber = channelNumberStr;
            } else {
                channelNumber = "";
            }

            // Looked up again on every apply, so the cached service always follows the channel's
            // playlist.
            iptvService = new IptvServiceLoader(activityContext).getService(currentChannel.playlistId);

        }
        refreshOptions();
    }

    /**
     * Rebuilds all four actions from the static channel state, then sizes the window and replaces
     * the list adapter. Any exception while the actions are built shows an error toast and closes
     * the panel before the window or list is touched.
     */
    public final void refreshOptions() {

        // Fixed slots: 0 edits the EPG id, 1 resets it, 2 toggles the favorite, 3 edits the
        // channel number.
        final Action[] options = new Action[4];

        try {
            // Reset first because the fields are static: without this, a channel with no epg_id
            // would show the previous channel's EPG label.
            epgIdValue = 0;
            currentEpgId = "None";

            if (currentChannel != null) {
                // Unlike applyChannel, this takes the raw display name with no null substitution.
                channelName = currentChannel.displayName;

                try {
                    epgIdValue = 0;
                    currentEpgId = "None";
                    // A missing or non-numeric epg_id throws NumberFormatException, which is
                    // caught below and leaves the label at "None".
                    epgIdValue = Integer.parseInt((String) currentChannel.getExtras().get("epg_id"));

                    // Stays null unless a service resolves for the channel's playlist, and a null
                    // key skips the lookup below.
                    String serviceKey = null;

                    if (iptvService == null) {
                        iptvService = new IptvServiceLoader(activityContext).getService(currentChannel.playlistId);
                        if (iptvService != null) {
                            serviceKey = iptvService.getServiceName();
                        }
                    } else {
                        serviceKey = iptvService.getServiceName();
                    }

                    // Example: with epg_id "42" and a resolved service, a lookup is made for 42.
                    // The label becomes the id of the EPG entry it found, or "None" when it found
                    // no entry.
                    if ((epgIdValue != 0) && (serviceKey != null)) {
                        multiLookup = new MultiEpgLookup(getApplication(), "multi");

                        multiLookup.setEpgId(epgIdValue);

                        if (multiLookup.epg != null)
                            currentEpgId = multiLookup.epg.getId();
                        else
                            currentEpgId = "None";
                    }
                } catch (ChannelModelData.MissingParamException e) {
                    // do nothing
                } catch (NumberFormatException e) {
                    // keep "None"
                }
            }

            ((TextView) findViewById(R.id.title)).setText(getString(R.string.edit_channel_options, channelName));

            // Premium users get a picker started with the current label; a RESULT_OK from request
            // 101 makes onActivityResult rebuild the list and confirm. Other users only get the
            // premium notice.
            options[0] = new Action(getString(R.string.edit_channel_epg) + " (" + currentEpgId + ")", R.drawable.ic_tvoption_epg_reload) {

                @Override
                public void onAction() {
                    if (PrefsHelper.isPremium(PlaybackQuickSettingsActivity.this)) {
                        Intent intent = new Intent(PlaybackQuickSettingsActivity.this, OnScreenSettingsActivity.class);
                        intent.putExtra("TITLE", activityContext.getResources().getString(R.string.select_epg_id) + " " + channelName);
                        intent.putExtra("CURR_EPGID", currentEpgId);

                        PlaybackQuickSettingsActivity.this.startActivityForResult(intent, 101);
                    } else {
                        noticeHelper.showToast(activityContext.getResources().getString(R.string.billing_premium_feature), activityContext.getResources().getString(R.string.notice));
                    }
                }
            };

            // Resets through resetEPGID and then reads the channel again from the provider.
            // loadCurrentChannel leads back through applyChannel to refreshOptions, so the EPG
            // label updates.
            options[1] = new Action(getString(R.string.reset_epg_id), R.drawable.ic_settings) {

                @Override
                public void onAction() {
                    if (PrefsHelper.isPremium(PlaybackQuickSettingsActivity.this)) {
                        if (currentChannel != null) {
                            // Handed unchanged to resetEPGID, which passes it to rebuildChannel as
                            // the first data value.
                            String EPG_EXTRA = "0";

                            Application app = getApplication();

                            boolean isSuccess = resetEPGID(app, EPG_EXTRA, currentChannel);

                            if (isSuccess) {
                                loadCurrentChannel();

                                noticeHelper.showToast(activityContext.getResources().getString(R.string.epg_id_is_reset), activityContext.getResources().getString(R.string.notice));
                            }
                        }
                    } else {
                        noticeHelper.showToast(activityContext.getResources().getString(R.string.billing_premium_feature), activityContext.getResources().getString(R.string.notice));
                    }
                }
            };


            // The "0-" prefix decides which favorite action slot 2 holds. A null channel also
            // lands on the remove branch, whose callback does nothing without a channel. A null
            // displayNumber throws here and ends in the error toast and finish below.
            if ((currentChannel != null) && !currentChannel.displayNumber.startsWith("0-")) {
                options[2] = new Action(getString(R.string.add_to_favorites), R.drawable.ic_watchlist_add_24) {

                    @Override
                    public void onAction() {
                        if (PrefsHelper.isPremium(PlaybackQuickSettingsActivity.this)) {
                            if (currentChannel != null) {
                                boolean isSuccess = false;

                                // The number before prefixing is kept so the stored content
                                // records both forms, for example "12" here and "0-12" as the new
                                // number.
                                String prevChNumber = currentChannel.displayNumber;

                                String curChNumber = "0-";

                                // Checked again at click time because currentChannel is static and
                                // may have been replaced since the list was built. "12" becomes
                                // "0-12", and an already prefixed number is left as it is.
                                if (!currentChannel.displayNumber.startsWith(curChNumber)) {
                                    curChNumber = curChNumber + currentChannel.displayNumber;
                                } else {
                                    curChNumber = currentChannel.displayNumber;
                                }

                                // Changes the shared channel object itself, so the rebuild below
                                // and every later reader see the prefixed number.
                                currentChannel.setNumber(curChNumber);

                                // The rebuilt channel is saved to the current playlist before the
                                // favorites content is merged. If the rebuild returns null,
                                // nothing is saved and the action reports failure.
                                ChannelInfo newChannel = ChannelImporter.rebuildChannel(PlaybackQuickSettingsActivity.this,
                                        currentChannel,
                                        null,
                                        null, null);

                                if (newChannel != null) {
                                    ChannelUtil.saveChannel(PlaybackQuickSettingsActivity.this, PrefsHelper.getCurrentPlaylist(), newChannel);

                                    int favepgid_extra = 0;
                                    String fav_extra = null;
                                    String logoUrl_extra = null;

                                    // The extras are read in order: epg_id, then logo, then video
                                    // URL. A non-numeric epg_id throws before the logo and URL are
                                    // read, and the generic catch keeps the defaults for them, so
                                    // the favorite is still merged with epg id 0.
                                    try {
                                        if (!(currentChannel.getExtras() == null || currentChannel.getExtras().get("epg_id") == null)) {
                                            favepgid_extra = Integer.parseInt(currentChannel.getExtras().get("epg_id").toString());
                                        }

                                        if (!(currentChannel.getExtras() == null || currentChannel.getExtras().get("channel_logo") == null)) {
                                            logoUrl_extra = currentChannel.getExtras().get("channel_logo").toString();
                                        }

                                        if (!(currentChannel.getExtras() == null || currentChannel.getExtras().getVideoUrl() == null)) {
                                            fav_extra = currentChannel.getExtras().getVideoUrl();
                                        }
                                    } catch (ChannelModelData.MissingParamException e) {
                                        // keep the values read so far
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }


                                    try {
                                        // Arguments in order: name, logo, description, stream URL,
                                        // video URL, EPG id, the prefixed number ("0-12"), the
                                        // plain number ("12"), and "yes" for the favorite flag.
                                        AvContent currentContent = new AvContent(newChannel.displayName, logoUrl_extra, newChannel.description, newChannel.getStream().getUrl(), fav_extra, favepgid_extra, curChNumber, prevChNumber, "yes");
                                        IptvService contentService = new IptvServiceLoader(PlaybackQuickSettingsActivity.this).getService(newChannel.playlistId);

                                        // The merge result alone decides success; any exception
                                        // from building or merging leaves it false and leads to
                                        // the failure notice.
                                        isSuccess = new ContentMerger(PlaybackQuickSettingsActivity.this, contentService).mergeContent(currentContent);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }


                                // On success the list is rebuilt so slot 2 becomes the remove
                                // action. A failure to start the "FAV" sync is only printed and
                                // still ends in the success notice.
                                if (isSuccess) {
                                    refreshOptions();
                                    try {
                                        SynchronizeDataJobService.startSync(PlaybackQuickSettingsActivity.this, "FAV");

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    noticeHelper.showToast(activityContext.getResources().getString(R.string.add_to_favorites_notice_true), activityContext.getResources().getString(R.string.add_to_favorites_notice_title));
                                } else {
                                    noticeHelper.showToast(activityContext.getResources().getString(R.string.add_to_favorites_notice_false), activityContext.getResources().getString(R.string.add_to_favorites_notice_title));
                                }
                            }
                        } else {
                            noticeHelper.showToast(activityContext.getResources().getString(R.string.billing_premium_feature), activityContext.getResources().getString(R.string.notice));
                        }
                    }
                };
            } else {
                options[2] = new Action(getString(R.string.remove_from_favorites), R.drawable.ic_watchlisted_24) {

                    @Override
                    public void onAction() {
                        if (PrefsHelper.isPremium(PlaybackQuickSettingsActivity.this)) {
                            if (currentChannel != null) {
                                Application app = getApplication();

                                boolean isSuccess = false;

                                // must have the "0-" characters
                                String curChNumber = currentChannel.displayNumber.substring(2);

                                // Holds the prefixed form, for example "0-12", while curChNumber
                                // holds "12"; as in the add branch, the prefixed number is passed
                                // to the content before the plain one.
                                String prevChNumber = currentChannel.displayNumber;

                                // Changes the shared static channel before the rebuild, as in the
                                // add branch.
                                currentChannel.setNumber(curChNumber);

                                ChannelInfo newChannel = ChannelImporter.rebuildChannel(app,
                                        currentChannel,
                                        null,
                                        null,
                                        null);


                                if (newChannel != null) {

                                    // The renumbered channel is saved here, before the favorites
                                    // list is checked, so a later failure notice does not undo
                                    // this save.
                                    ChannelUtil.saveChannel(app, PrefsHelper.getCurrentPlaylist(), newChannel);

                                    int favepgid_extra = 0;
                                    String fav_extra = null;
                                    String logoUrl_extra = null;


                                    // There is no generic catch here: a non-numeric epg_id is not
                                    // caught and propagates out of onAction.
                                    try {
                                        if (!(currentChannel.getExtras() == null || currentChannel.getExtras().get("epg_id") == null)) {
                                            favepgid_extra = Integer.parseInt(currentChannel.getExtras().get("epg_id").toString());
                                        }

                                        if (!(currentChannel.getExtras() == null || currentChannel.getExtras().get("channel_logo") == null)) {
                                            logoUrl_extra = currentChannel.getExtras().get("channel_logo").toString();
                                        }

                                        if (!(currentChannel.getExtras() == null || currentChannel.getExtras().getVideoUrl() == null)) {
                                            fav_extra = currentChannel.getExtras().getVideoUrl();
                                        }
                                    } catch (ChannelModelData.MissingParamException e) {
                                        // keep the values read so far
                                    }


                                    // Arguments in order: name, stream URL, logo, description,
                                    // video URL, EPG id, "0-12", "12", and "no". Only the content
                                    // link is used below, to find the stored entry.
                                    AvContent currentContent = new AvContent(newChannel.displayName, newChannel.getStream().getUrl(), logoUrl_extra, newChannel.description, fav_extra, favepgid_extra, prevChNumber, curChNumber, "no");

                                    // With no service for the playlist, currService and
                                    // listContents stay null and favMap stays empty, so the
                                    // removal is skipped and reported as failed.
                                    IptvService contentService = new IptvServiceLoader(app).getService(newChannel.playlistId);

                                    IptvServiceLoader favoritesStore = new IptvServiceLoader(app);

                                    String currService = null;
                                    List<AvContent> listContents = null;
                                    if (contentService != null) {
                                        currService = contentService.getServiceName();
                                        listContents = favoritesStore.loadContents(currService);
                                    }

                                    // Maps each favorite's content link to its position in the list
                                    Map<String, Integer> favMap = new TreeMap<String, Integer>();

                                    // Each stored content link maps to its index, and with
                                    // duplicate links the last index wins. TreeMap rejects a null
                                    // key, so a stored entry without a link throws here.
                                    int mapHtr = 0;

                                    if ((listContents != null) && (!listContents.isEmpty())) {
                                        while (mapHtr < listContents.size()) {
                                            favMap.put(listContents.get(mapHtr).getContentLink(), mapHtr);

                                            mapHtr++;
                                        }
                                    }

                                    String service;
                                    // Loaded a second time as the list to edit; the indexes come
                                    // from the first load, so the link at that index is compared
                                    // before anything is removed.
                                    ArrayList<AvContent> favoriteContents = favoritesStore.loadContents(currService);
                                    int favRemovedNdx;

                                    if ((currentContent.getContentLink() != null) &&
                                            (favMap.get(currentContent.getContentLink()) != null) &&
                                            (!favoriteContents.isEmpty())) {
                                        if (favMap.get(currentContent.getContentLink()) > -1) {
                                            favRemovedNdx = favMap.get(currentContent.getContentLink());

                                            AvContent evContent = favoriteContents.get(favRemovedNdx);
                                            // Example: stored [A, B, C] and current link B give
                                            // index 1. B matches, so the list becomes [A, C] and
                                            // is saved under the same service name.
                                            if (evContent.getContentLink().equals(currentContent.getContentLink())) {
                                                favoriteContents.remove(favRemovedNdx);
                                                favMap.remove(currentContent.getContentLink());

                                                favoritesStore.saveContents(favoriteContents, currService);

                                                if (contentService != null) {
                                                    service = contentService.getServiceName();
                                                    favoritesStore.loadContents(service);
                                                }

                                                // Success only when the entry was found and removed;
                                                // a channel missing from the stored list reports
                                                // failure.
                                                isSuccess = true;
                                            }


                                        }
                                    }

                                }

                                // Same ending as the add branch: rebuild so slot 2 becomes the add
                                // action, start the "FAV" sync, and print any sync error without
                                // failing.
                                if (isSuccess) {
                                    refreshOptions();
                                    try {
                                        SynchronizeDataJobService.startSync(PlaybackQuickSettingsActivity.this.getApplication(), "FAV");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    noticeHelper.showToast(activityContext.getResources().getString(R.string.remove_favorite_notice_true), activityContext.getResources().getString(R.string.add_to_favorites_notice_title));
                                } else {
                                    noticeHelper.showToast(activityContext.getResources().getString(R.string.remove_favorite_notice_false), activityContext.getResources().getString(R.string.add_to_favorites_notice_title));
                                }
                            }
                        } else {
                            noticeHelper.showToast(activityContext.getResources().getString(R.string.billing_premium_feature), activityContext.getResources().getString(R.string.notice));
                        }
                    }
                };
            }

            // Not gated by premium. Opens the number editor with request code 201, and its title
            // and extra carry the number after any dash is stripped by applyChannel.
            options[3] = new Action(getString(R.string.edit_channel_no, channelNumber), R.drawable.ic_up_down_button) {

                @Override
                public void onAction() {
                    Intent intent = new Intent(PlaybackQuickSettingsActivity.this, OnScreenChNActivity.class);
                    intent.putExtra("TITLE", activityContext.getResources().getString(R.string.current_channel_no, channelNumber));
                    intent.putExtra("CURR_CHNO", channelNumber);

                    PlaybackQuickSettingsActivity.this.startActivityForResult(intent, 201);

                }
            };

        } catch (Exception e) {
            // Closing the panel here keeps it from showing a half-built option list.
            Toast.makeText(this, R.string.toast_error_sorry, Toast.LENGTH_SHORT).show();
            PlaybackQuickSettingsActivity.this.finish();

            return;
        }


        // Places the panel on the right edge, at full height and with the side panel width;
        // onStart applies the same layout before the first load.
        final WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        windowParams.width = getResources()
                .getDimensionPixelSize(R.dimen.side_panel_width);
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(windowParams);

        gridView = findViewById(R.id.list);
        // A new adapter on each rebuild replaces the previous list in place.
        gridView.setAdapter(new OptionsAdapter(this, options));
    }

    /** The channel number dialog closed: the channel is read again to show its new number. */
    public void onChannelNumberDialogDismissed() {
        loadCurrentChannel();
    }

    public final void loadCurrentChannel() {
        // The channel playing in the TV input session takes precedence over the channel this panel
        // showed last; each is read again from the provider. If neither has a row id, the static
        // currentChannel keeps whatever an earlier load left in it.
        ChannelInfo playing = TvInputSessionImpl.currentChannel;
        // A channel without a real row id cannot be read again, so the playing session's channel
        // is used only when it has one.
        if ((playing != null) && (playing.id != ChannelInfo.INVALID_CHANNEL_ID)) {

            // Reads the row again from the provider. A null result leaves currentChannel null,
            // which leads to the wait notice and finish below.
            currentChannel = ChannelUtil.getChannel(this, ChannelUriHelper.buildChannelUri(playing.id));
        } else if ((currentChannel != null) &&
                (currentChannel.id != ChannelInfo.INVALID_CHANNEL_ID)) {
            currentChannel = ChannelUtil.getChannel(this, ChannelUriHelper.buildChannelUri(currentChannel.id));
        }

        if (currentChannel != null)
            applyChannel(currentChannel);
        else {
            // No channel is known yet, so the panel explains this and closes instead of showing
            // actions.
            noticeHelper.showToast(activityContext.getResources().getString(R.string.wait_for_channel_to_tune), activityContext.getResources().getString(R.string.notice));

            PlaybackQuickSettingsActivity.this.finish();
        }
    }


    /**
     * Rebuilds the channel with EPG_EXTRA as its first data value, saves it to the current
     * playlist, and merges a content entry with EPG id 0. It returns true for any non-null channel
     * once these steps end without an exception, and does not check the merge result.
     */
    private boolean resetEPGID(Application app, String EPG_EXTRA, ChannelInfo mChannel) {
        boolean isSuccess = false;

        if (mChannel != null) {
            int favepgid_extra;
            String logoUrl_extra;

            String flagMessage = "resetEPGID()  channel.getInternalProviderFlag4 : " + mChannel.playlistId;
            String nameMessage = "resetEPGID()  channel.getDisplayName : " + mChannel.displayName;

            String data1 = EPG_EXTRA;
            String data2 = null;


            ChannelInfo newChannel = ChannelImporter.rebuildChannel(app, mChannel,
                    data1,
                    data2, null);

            ChannelUtil.saveChannel(app, PrefsHelper.getCurrentPlaylist(), newChannel);

            String newFlagMessage = "resetEPGID()  mChannel.getInternalProviderFlag4 : " + newChannel.playlistId;


            // The content is merged with EPG id 0 whatever id the channel had; only the logo is
            // taken from the old extras.
            favepgid_extra = 0;
            logoUrl_extra = null;

            try {
                if (!(mChannel.getExtras() == null || mChannel.getExtras().get("channel_logo") == null)) {
                    logoUrl_extra = mChannel.getExtras().get("channel_logo").toString();
                }

            } catch (ChannelModelData.MissingParamException e) {
                // NOTE: There's no existing channel logo url
            }


            // Despite its name, channel_number holds the stream URL, which goes into the fourth
            // constructor slot as in the add-favorite content.
            String channel_number = newChannel.getStream().getUrl();

            // This six-argument form passes no channel numbers and no favorite flag; the video URL
            // comes from the rebuilt channel's extras.
            AvContent currentContent = new AvContent(
                    newChannel.displayName,
                    logoUrl_extra,
                    newChannel.description,
                    channel_number,
                    newChannel.getExtras().getVideoUrl(),
                    favepgid_extra
            );

            IptvService contentService = new IptvServiceLoader(app).getService(newChannel.playlistId);
            String lookupMessage = "resetEPGID()  getInternalProviderFlag4 : " + newChannel.playlistId;
            String serviceMessage = "resetEPGID()  iptvService : " + contentService;
            new ContentMerger(app, contentService).mergeContent(currentContent);

            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Runs before onStart and onResume, so it sets up the statics and helpers that their loads and
     * the action callbacks use. The title shows a processing text until the first refreshOptions
     * replaces it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        // Must be set before any load, because the callbacks and notices read their resources
        // through this static context.
        activityContext = this;

        setContentView(R.layout.activity_quick_settings);
        titleView = findViewById(R.id.title);
        titleView.setText(getString(R.string.processing));


        Intent settingsIntent = getIntent();
        final String streamUrl = settingsIntent.getStringExtra("TV_CHANNEL_URL");

        noticeHelper = new ToastHelper(this);
    }

    /**
     * Android calls onStart and then onResume when the panel appears, so the channel is loaded
     * twice on a fresh start; onResume also reloads on return from a child screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadCurrentChannel();
    }

    /**
     * Sizes the window and installs an empty list first, so the panel has its layout even if the
     * load below closes it.
     */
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
        gridView.setAdapter(new OptionsAdapter(this, null));

        loadCurrentChannel();
    }

    /**
     * Request 101 with RESULT_OK rebuilds the list and confirms the EPG change. Request 301 with
     * RESULT_OK only rebuilds. All other results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == 101) && (resultCode == RESULT_OK)) {
            refreshOptions();

            noticeHelper.showToast(activityContext.getResources().getString(R.string.epg_id_changed), activityContext.getResources().getString(R.string.notice));
        }

        if ((requestCode == 301) && (resultCode == RESULT_OK)) {
            refreshOptions();
        }
    }
}
