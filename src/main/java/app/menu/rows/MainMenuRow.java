/*
 * Builds the TV options row shown while watching, keeps each option's subtitle and enabled flag in
 * step with the activity's state, and acts on a selected position. getMenuItems assembles the
 * list, whose contents depend on picture-in-picture support and premium status, and then runs the
 * update helpers. refreshItems reruns the helpers and notifies each changed item by its index. The
 * TvOptionItem values carry mutable subtitle and enabled fields, so each update persists and is
 * compared against on the next call.
 */
package app.menu.rows;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.solrorio.tuner.multiview.MultiviewActivity;
import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tuner.util.ToastHelper;
import com.solrorio.tv.MainActivity;
import com.solrorio.tv.R;

import app.playlist.PrefsHelper;
import app.tv.playback.PipSupport;
import audio.AudioOnlyTvService;
import com.solrorio.tv.data.Channel;
import display.DisplayModeSupport;

import sidepanel.ClosedCaptionFragment;
import sidepanel.DisplayModeFragment;
import sidepanel.MultiAudioFragment;
import sidepanel.PremiumFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu row with the TV options shown while watching channels.
 */
public final class MainMenuRow extends ChannelRowsMenu {
    public final Context context;

    public MainMenuRow(MainActivity activity, List programBundles) {
        super(activity, programBundles);
        this.context = activity;
    }

    @Override
    public List<TvOptionItem> getMenuItems() {
        List<TvOptionItem> options = new ArrayList<>();
        options.add(TvOptionItem.CLOSED_CAPTION);
        options.add(TvOptionItem.DISPLAY_MODE);
        // PIP is added only when the feature is enabled for this activity, and UNLOCK_PREMIUM only
        // for users without premium.
        if (PipSupport.PIP_FEATURE.isEnabled(activity)) {
            options.add(TvOptionItem.PIP);
        }
        options.add(TvOptionItem.MULTI_AUDIO);
        options.add(TvOptionItem.MULTI_SCREEN);
        if (!PrefsHelper.isPremium(activity)) {
            options.add(TvOptionItem.UNLOCK_PREMIUM);
        }
        options.add(TvOptionItem.EPG_RELOAD);
        options.add(TvOptionItem.SETTINGS);
        // The updates run after the list is built, and their change results are discarded here
        // because the list is new.
        updateItem(TvOptionItem.CLOSED_CAPTION);
        updateAudioOnlyItem();
        updateMultiChannelItem();
        updateSignalState();
        updateApiLevelItem();
        updateItem(TvOptionItem.AUDIO_ONLY);
        return options;
    }

    @Override
    public void refreshItems() {
        // Each helper both updates state and reports a change, and only changed items are
        // notified, at the index indexOf returns for the item named.
        if (updateItem(TvOptionItem.CLOSED_CAPTION)) {
            notifyItemChanged(indexOf(TvOptionItem.CLOSED_CAPTION));
        }
        if (updateAudioOnlyItem()) {
            notifyItemChanged(indexOf(TvOptionItem.PIP));
        }
        if (updateMultiChannelItem()) {
            notifyItemChanged(indexOf(TvOptionItem.MULTI_AUDIO));
        }
        if (updateSignalState()) {
            notifyItemChanged(indexOf(TvOptionItem.DISPLAY_MODE));
        }
        if (updateItem(TvOptionItem.MULTI_SCREEN)) {
            notifyItemChanged(indexOf(TvOptionItem.MULTI_SCREEN));
        }
        if (updateApiLevelItem()) {
            notifyItemChanged(indexOf(TvOptionItem.EPG_RELOAD));
        }
        if (updateItem(TvOptionItem.AUDIO_ONLY)) {
            notifyItemChanged(indexOf(TvOptionItem.AUDIO_ONLY));
        }
        if (updateItem(TvOptionItem.UNLOCK_PREMIUM)) {
            notifyItemChanged(indexOf(TvOptionItem.UNLOCK_PREMIUM));
        }
    }

    /**
     * Reads the option text for the item's position from the options manager and returns true only
     * when it differs. TextUtils.equals treats two nulls as equal, so a subtitle that is still
     * missing counts as no change.
     */
    public boolean updateItem(TvOptionItem item) {
        String oldSubtitle = item.subtitle;
        item.subtitle = activity.tvOptionsManager.getOptionString(item.position);
        return !TextUtils.equals(item.subtitle, oldSubtitle);
    }

    public boolean updateSignalState() {
        DisplayModeSupport displayModes = activity.displayModeSupport;
        // Enabled when display mode 1 or display mode 2 is supported.
        boolean enabled = displayModes.isSupported(1) || displayModes.isSupported(2);
        boolean changed = TvOptionItem.DISPLAY_MODE.enabled != enabled;
        TvOptionItem.DISPLAY_MODE.enabled = enabled;
        // The non-short-circuit | makes the subtitle update run even when the enabled flag has
        // already changed; for example, a flip from false to true returns true whatever the
        // subtitle does.
        return updateItem(TvOptionItem.DISPLAY_MODE) | changed;
    }

    public boolean updateApiLevelItem() {
        int apiLevel = PrefsHelper.getApiLevel(activity);
        // For example, an API level of 16 disables the EPG reload item and 17 enables it.
        boolean enabled = apiLevel > 16;
        boolean changed = TvOptionItem.EPG_RELOAD.enabled != enabled;
        TvOptionItem.EPG_RELOAD.enabled = enabled;
        return updateItem(TvOptionItem.EPG_RELOAD) | changed;
    }

    public boolean updateMultiChannelItem() {
        List track = activity.getTracks(0);
        // Enabled only with more than one track of type 0; a null list or a single track disables
        // it.
        boolean hasSpareAudioTrack = track != null && track.size() > 1;
        boolean changed = TvOptionItem.MULTI_AUDIO.enabled != hasSpareAudioTrack;
        TvOptionItem.MULTI_AUDIO.enabled = hasSpareAudioTrack;
        return updateItem(TvOptionItem.MULTI_AUDIO) | changed;
    }

    public boolean updateAudioOnlyItem() {
        // The check uses the row's optionItems; when PIP is absent, the method changes nothing and
        // returns false.
        if (optionItems.contains(TvOptionItem.PIP)) {
            boolean videoAvailable = activity.tvView.getVideoUnavailableReason() == -2
                    || activity.tvView.videoBlocked
                    || activity.tvView.blockReason != null;
            // PIP is enabled only when the unavailable reason is not -2, video is not blocked and
            // there is no block reason. Unlike the other helpers, this compares only the enabled
            // flag, not the subtitle.
            boolean enabled = !videoAvailable;
            boolean changed = TvOptionItem.PIP.enabled != enabled;
            TvOptionItem.PIP.enabled = enabled;
            return changed;
        }
        return false;
    }

    @Override
    public void selectRow(int position) {
        // Each position maps to a fixed action: side panels for 0, 1, 3 and 5, picture-in-picture
        // for 2 after a billing check, the multi-screen toggle for 4, the EPG reload for 6, the
        // multiview activity for 7, a billing check alone for 8, a channel sync for 9 and the
        // audio-only service for 10.
        switch (position) {
            case 0: activity.overlayManager.sideFragmentManager.show(new ClosedCaptionFragment(),
                    true);
                break;
            case 1: activity.overlayManager.sideFragmentManager.show(new DisplayModeFragment(),
                    true);
                break;
            case 2: {
                if (TvUtils.ensureBilling(activity)) {
                    activity.enterPictureInPictureMode();
                }
                break;
            }
            case 3: activity.overlayManager.sideFragmentManager.show(new MultiAudioFragment(),
                    true);
                break;
            case 4: activity.toggleMultiScreen();
                break;
            case 5: activity.overlayManager.sideFragmentManager.show(new PremiumFragment(),
                    true);
                break;
            case 6: activity.reloadEpg();
                break;
            case 7: {
                Intent intent = new Intent(activity, MultiviewActivity.class);
                activity.startActivity(intent);
                break;
            }
            case 8: {
                TvUtils.ensureBilling(activity);
                break;
            }
            case 9: {
                if (TvUtils.ensureBilling(activity)) {
                    ToastHelper toastHelper = new ToastHelper(activity);
                    TvUtils.triggerEpgSync(activity);
                    toastHelper.showToast(activity.getResources().getString(R.string.sync_channels),
                            activity.getResources().getString(R.string.notice));
                    // Re-evaluates the EPG reload enabled flag after the sync; its change result
                    // is not used, so no item is notified here.
                    updateApiLevelItem();
                }
                break;
            }
            case 10: {
                if (TvUtils.ensureBilling(activity)) {
                    String inputId;
                    // Any failure reading the current channel leaves inputId null, and then no
                    // service is started.
                    try {
                        Channel channel = activity.channelTuner.currentChannel;
                        inputId = channel.getInputId();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        inputId = null;
                    }
                    if (inputId != null) {
                        Intent audioPlayerServiceIntent = null;

                        try {
                            // If the class lookup fails, the intent stays null and the method
                            // returns without starting anything.
                            Class<?> serviceClass = Class.forName(AudioOnlyTvService.class.getName());

                            audioPlayerServiceIntent = new Intent(this.context, serviceClass);
                        } catch (ClassNotFoundException classNotFoundException) {
                            Log.wtf("AudioOnlyTvServiceUtil", classNotFoundException);
                        }
                        if (audioPlayerServiceIntent == null) return;
                        audioPlayerServiceIntent.putExtra("intputId", inputId);
                        // From Android O on, a service started from the background must be started
                        // as a foreground service, so ContextCompat.startForegroundService is used
                        // there and older versions use startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            androidx.core.content.ContextCompat.startForegroundService(this.context, audioPlayerServiceIntent);
                            return;
                        }
                        this.context.startService(audioPlayerServiceIntent);
                    }
                }
            }
            break;
        }
    }
}
