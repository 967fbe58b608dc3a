/*
 * Walks the user through adding or editing an HDHomeRun tuner as an IPTV service over three
 * leanback guided-step screens. HdHomeRunSetupFragment reads the device URL, an optional XMLTV
 * link and the channel-prefix flag, and checks the device's discover data and subscription. It
 * then saves or builds the service and opens LineupDownloadFragment. That screen's worker thread
 * fetches guide data and the lineup, merges earlier edits, fills EPG ids, logos and groups, and
 * hands off to ChannelSelectionFragment, which saves the lineup and active groups. All three share
 * the outer companion's state, so the setup screen's onCreateActions must run first to load
 * services.
 */
package app.playlist

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.util.Patterns
import android.util.Xml
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import androidx.leanback.widget.GuidedActionsStylist
import com.galmetix.media.tv.companionlibrary.model.ChannelInfo
import com.solrorio.tuner.model.IptvService
import com.solrorio.tuner.model.TunerModels
import com.solrorio.tuner.model.TunerModels.HdHomeRunDevice
import com.solrorio.tuner.model.TunerModels.HdHomeRunDiscover
import com.solrorio.tuner.model.TunerModels.HdHomeRunLineup
import com.solrorio.tuner.model.XMLChannel
import com.solrorio.tuner.util.AsyncResult
import com.solrorio.tuner.util.CacheManager
import com.solrorio.tuner.util.ChannelFileStore
import com.solrorio.tuner.util.ChannelSaveTask
import com.solrorio.tuner.util.EpgParser
import com.solrorio.tuner.util.EpgParser.ImportResult
import com.solrorio.tuner.util.PlaylistCache
import com.solrorio.tuner.util.PlaylistLoader
import com.solrorio.tuner.util.ToastHelper
import com.solrorio.tv.R
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.solrorio.tuner.util.IptvServiceLoader
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import app.json.GuideListTypeToken
import app.json.HdHomeRunManager
import app.json.LineupListTypeToken
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Calendar
import java.util.Collections
import java.util.Objects
import java.util.concurrent.TimeUnit

/**
 * First screen. ARG_DB_INDEX picks the mode: -1 builds an empty form for a new service, while a
 * value such as 1028 edits services[2], since 1028 minus SERVICE_ID_OFFSET 1026 is 2. Continue
 * validates the URL and opens LineupDownloadFragment; in edit mode it writes the stored service
 * first.
 */
class HdHomeRunSetupFragment : GuidedStepSupportFragment() {

    /**
     * Checkbox state for ACTION_CHANNELPREFIX. It is seeded from the stored service in edit mode,
     * updated on each checkbox click, and saved on Continue as 1 when true and 0 when false.
     */
    internal var channelPrefix = false

    override fun onProvideTheme(): Int {
        return R.style.Theme_Leanback_GuidedStep
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Only the edit screen shows device details here. onStart runs after onCreateActions, so
        // discovery and hasSubscription hold what that method fetched, or an older value from the
        // shared companion when its fetch failed.
        if (arguments!!.getLong(ARG_DB_INDEX) > -1) {
            try {
                if (discovery != null) {
                    activity!!.runOnUiThread(Runnable {
                        try {
                            // Builds four "label: value" lines (name, model number, device id,
                            // subscription flag), each ending in a newline, and replaces the
                            // guidance description text with them.
                            var deviceInfo = "Name: " + discovery!!.FriendlyName + "\n"
                            deviceInfo += "ModelNumber: " + discovery!!.ModelNumber + "\n"
                            deviceInfo += "DeviceID: " + discovery!!.DeviceID + "\n"
                            deviceInfo += "HDHR Subscription: " + hasSubscription + "\n"
                            view!!.findViewById<TextView>(R.id.guidance_description)!!.text = deviceInfo
                        } catch (e: Exception) { }
                    })
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        val title = getString(R.string.setup_guidedstep_hdhomerun_title)
        val breadcrumb = getString(R.string.setup_guidedstep_hdhomerun_breadcrumb)
        val description = getString(R.string.setup_guidedstep_hdhomerun_description)
        activity!!.getDrawable(R.drawable.ic_live_tv_white_48dp)
        return GuidanceStylist.Guidance(
            title,
            description,
            breadcrumb,
            null
        )
    }

    /**
     * Loads the stored services into the shared list and reads the licence flag before any branch,
     * because later handlers and the other two screens index services and test isLicensed. Edit
     * mode fetches the device's discover data synchronously from the stored playlist URL. Both
     * modes then add the device popup (only when devices are known), the URL field, the XMLTV
     * field (in edit mode only without subscription or licence) and the prefix checkbox.
     */
    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        Handler()
        serviceDatabase = IptvServiceLoader(activity)
        services = serviceDatabase.loadServices()

        ErrorFragment()
        isLicensed = PrefsHelper.isLicensed(activity)

        hdhrManager = HdHomeRunManager.getInstance()
        hdhrManager!!.getDeviceCount()

        if (arguments!!.getLong(ARG_DB_INDEX) > -1) {

            // idx is the raw argument here; each services lookup below subtracts
            // SERVICE_ID_OFFSET, so an argument of 1027 reads services[1].
            val idx = arguments!!.getLong(ARG_DB_INDEX).toInt()
            val deviceActions = ArrayList<GuidedAction>()

            // The manager is initialised with the stored playlist URL before findDeviceByBaseUrl
            // looks that same URL up to get the discover address.
            hdhrManager!!.init(activity, services[idx - SERVICE_ID_OFFSET].getPlaylistUrl())

            try {
                // Any failure, such as no matching device or a network error, is only printed and
                // leaves discovery at whatever value the shared companion already held.
                discovery = hdhrManager!!.fetchDiscover(hdhrManager!!.findDeviceByBaseUrl(services[idx - SERVICE_ID_OFFSET].getPlaylistUrl()).DiscoverURL)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                // A null discovery makes the !! throw; the catch then keeps hasSubscription at its
                // previous value.
                hasSubscription = hdhrManager!!.checkDeviceAuth(discovery!!.DeviceAuth, discovery!!.DeviceID)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            deviceAction = GuidedAction.Builder(activity).let {
                it.id(POPUPCHOOSE_ID)
                it.title(R.string.setup_select_device)
                it.description(R.string.setup_select_device_desc)
                it.subActions(deviceActions)
                it.build()
            }

            deviceActions.clear()

            // Adds one sub-action per known base URL with id CHOICE_ID + i, so the third URL gets
            // 5002. Its title is the URL itself, which onSubGuidedActionClicked reads back as the
            // chosen device address.
            if (hdhrManager!!.getDeviceCount() > 0) {
                val baseUrls = hdhrManager!!.getBaseUrls()
                for (i in baseUrls.indices) {
                    val info = baseUrls[i] as CharSequence
                    val deviceAction: GuidedAction = GuidedAction.Builder(activity)
                        .id(CHOICE_ID + i)
                        .title(info)
                        .build()
                    deviceActions.add(deviceAction)
                }
            }

            // The popup is offered only when at least one device is known; otherwise only the
            // typed URL field is available.
            if (hdhrManager!!.getDeviceCount() > 0)
                actions.add(deviceAction as GuidedAction)

            val linkUrl = try {
                services[idx - SERVICE_ID_OFFSET].getPlaylistUrl()
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
            // Hidden services show fifteen asterisks instead of the URL. onGuidedActionClicked
            // puts the stored URL back when the description starts with this mask, so the mask
            // itself is never saved.
            val shLink = if (services[idx - SERVICE_ID_OFFSET].isHidden())
                "***************" else linkUrl

            deviceAction = GuidedAction.Builder(activity).let {
                it.id(TYPEIN_EDIT_ID)
                it.title(getString(R.string.setup_enter_device))
                // The later description(shLink) call replaces this empty one. Locked services get
                // a read-only URL field.
                it.description("")
                it.descriptionEditable(!services[idx - SERVICE_ID_OFFSET].isLocked())
                it.description(shLink)
                it.build()
            }
            actions.add(deviceAction as GuidedAction)

            // The XMLTV field appears only when the device has no guide subscription and the app
            // is unlicensed. When it is absent, onGuidedActionClicked's read of TYPEIN_ID1 throws
            // and epg stays null.
            if (!hasSubscription && !isLicensed) {

                val epg = services[idx - SERVICE_ID_OFFSET].getEPG2()
                val epgAction = GuidedAction.Builder(activity).let {
                    it.id(TYPEIN_ID1)
                    it.title(getString(R.string.add_edit_epg_url, EPG_URL_NUMBER))
                    it.description("")
                    it.hasNext(true)
                    it.inputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                    it.descriptionInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                    it.editInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                    it.descriptionEditable(!services[idx - SERVICE_ID_OFFSET].isLocked())
                    it.description(epg)
                    it.build()
                }
                actions.add(epgAction as GuidedAction)
            }

            // Edit mode seeds both the checkbox and the channelPrefix field from the stored
            // service, so an untouched checkbox saves the same value back.
            channelPrefix = services[idx - SERVICE_ID_OFFSET].useChannelPrefix()

            val enabled = channelPrefix
            var action = GuidedAction.Builder(null)
                .id(ACTION_CHANNELPREFIX)
                .title(getString(R.string.setup_channel_prefix_title))
                .description(getString(R.string.setup_channel_prefix_desc))
                .hasNext(true)
                .checkSetId(-1)
                .checked(enabled)
                .build()
            actions.add(action)

        } else {
            val deviceActions = ArrayList<GuidedAction>()
            deviceAction = GuidedAction.Builder(activity).let {
                it.id(POPUPCHOOSE_ID)
                it.title(R.string.setup_select_device)
                it.description(R.string.setup_select_device_desc)
                it.subActions(deviceActions)
                it.build()
            }

            deviceActions.clear()

            if (hdhrManager!!.getDeviceCount() > 0) {
                val baseUrls = hdhrManager!!.getBaseUrls()
                for (i in baseUrls.indices) {
                    val info = baseUrls[i] as CharSequence
                    val deviceAction: GuidedAction = GuidedAction.Builder(activity)
                        .id(CHOICE_ID + i)
                        .title(info)
                        .build()
                    deviceActions.add(deviceAction)
                }
            }

            if (hdhrManager!!.getDeviceCount() > 0)
                actions.add(deviceAction as GuidedAction)

            deviceAction = GuidedAction.Builder(activity).let {
                it.id(TYPEIN_ID)
                it.title(getString(R.string.setup_enter_device))
                it.description(R.string.setup_enter_host)
                it.editDescription("http://")
                it.inputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                it.descriptionEditable(true)
                it.build()
            }
            actions.add(deviceAction as GuidedAction)

            val epgAction = GuidedAction.Builder(activity).let {
                it.id(TYPEIN_ID1)
                it.title(getString(R.string.add_edit_epg_url, EPG_URL_NUMBER))
                it.description("")
                it.inputType(-32769)
                it.descriptionEditable(true)
                it.hasNext(true)
                it.build()
            }
            actions.add(epgAction as GuidedAction)

            val action = GuidedAction.Builder(null)
                .id(ACTION_CHANNELPREFIX)
                .title(getString(R.string.setup_channel_prefix_title))
                .description(getString(R.string.setup_channel_prefix_desc))
                .hasNext(true)
                .checkSetId(-1)
                .build()
            actions.add(action)
        }
    }

    /**
     * Handles a pick from the device popup. The chosen sub-action's string form is used as the
     * device URL, since its only label is the base URL title. The URL is written into the field
     * for the current mode, and a worker thread then re-runs discovery for it. Returning true
     * collapses the sub-action list.
     */
    override fun onSubGuidedActionClicked(action: GuidedAction): Boolean {

        val checkedItemValue = action.toString()
        // A new service writes the pick into the TYPEIN_ID field; edit mode, below, writes it into
        // TYPEIN_EDIT_ID instead.
        if (arguments!!.getLong(ARG_DB_INDEX) == -1L) {

            if (!TextUtils.isEmpty(action.toString()) && !TextUtils.isEmpty(checkedItemValue)) {

                activity!!.runOnUiThread(Runnable {
                    try {
                        // Posted to the UI thread inside a catch, so a missing action or a
                        // detached view is silently skipped.
                        findActionById(TYPEIN_ID).description = checkedItemValue
                        notifyActionChanged(findActionPositionById(TYPEIN_ID))
                    } catch (e: Exception) { }
                })
            }
        }

        if (arguments!!.getLong(ARG_DB_INDEX) > -1) {

            if (!TextUtils.isEmpty(action.toString()) && !TextUtils.isEmpty(checkedItemValue)) {

                activity!!.runOnUiThread(Runnable {
                    try {
                        findActionById(TYPEIN_EDIT_ID).description = checkedItemValue
                        notifyActionChanged(findActionPositionById(TYPEIN_EDIT_ID))
                    } catch (e: Exception) { }
                })
            }
        }

        if (!TextUtils.isEmpty(checkedItemValue)) {
            // discover & validate
            val discoverThread =
                Thread(DiscoverRunnable(this, checkedItemValue))
            // The network lookups run on their own thread. The UI updates they lead to come back
            // through runOnUiThread.
            discoverThread.start()
        }
        return true
    }

    /**
     * Background lookup for a picked device URL. It overwrites the shared discovery and
     * hasSubscription, then posts UI work: the device summary whenever discovery is non-null, and
     * a disabled XMLTV field when a subscription exists. The posted runnables read the shared
     * values again when they run on the UI thread.
     */
    class DiscoverRunnable internal constructor(
        private val context: HdHomeRunSetupFragment,
        private val url: String
    ) : Runnable {

        override fun run() {

            Looper.prepare()

            try {
                discovery =
                    hdhrManager!!.fetchDiscover(hdhrManager!!.findDeviceByBaseUrl(url).DiscoverURL)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                hasSubscription =
                    hdhrManager!!.checkDeviceAuth(discovery!!.DeviceAuth, discovery!!.DeviceID)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // A failed fetch can leave discovery non-null from an earlier lookup. In that case the
            // earlier device's details are shown.
            if (discovery != null) {
                try {
                    context.activity!!.runOnUiThread(
                        ShowDeviceInfoRunnable(
                            this
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    // If the fragment is detached, activity!! throws and the run ends before the
                    // subscription step.
                    return
                }

            }
            try {
                // With a subscription the XMLTV field is disabled and blanked. LoadLineupRunnable
                // then takes the guide from the device's subscription and never uses a typed XMLTV
                // link.
                if (hasSubscription) context.activity!!.runOnUiThread(
                    ClearEpgRunnable(
                        this
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Runs on the UI thread. findActionById returns null when the XMLTV field was never added,
         * and the catch swallows the exception that follows.
         */
        internal class ClearEpgRunnable(var context: DiscoverRunnable) :
            Runnable {
            override fun run() {
                try {
                    context.context.findActionById(TYPEIN_ID1).isEnabled = false
                    context.context.findActionById(TYPEIN_ID1).isEnabled = false
                    context.context.findActionById(TYPEIN_ID1).title = ""
                    context.context.notifyActionChanged(context.context.findActionPositionById(
                        TYPEIN_ID1))
                } catch (e: Exception) { }
            }
        }

        /**
         * Reads the shared discovery and hasSubscription when it runs, not when it was posted. It
         * writes the same four-line summary as onStart into the guidance description.
         */
        internal class ShowDeviceInfoRunnable constructor(var context: DiscoverRunnable) :
            Runnable {
            override fun run() {
                try {
                    var deviceInfo = "Name: " + discovery!!.FriendlyName + "\n"
                    deviceInfo += "ModelNumber: " + discovery!!.ModelNumber + "\n"
                    deviceInfo += "DeviceID: " + discovery!!.DeviceID + "\n"
                    deviceInfo += "HDHR Subscription: " + hasSubscription + "\n"

                    context.context.view!!.findViewById<TextView>(R.id.guidance_description)!!.text = deviceInfo
                } catch (e: Exception) { }
            }
        }
    }


    override fun onProvideFragmentTransitions() {}

    override fun onGuidedActionFocused(action: GuidedAction) {}

    /**
     * Called when an editable field is committed. A typed URL triggers manager init, discovery and
     * the subscription check directly on the UI thread, and the device summary is then shown.
     * Returning ACTION_ID_NEXT moves focus on to the next action.
     */
    override fun onGuidedActionEditedAndProceed(action: GuidedAction): Long {

        if (action.id == TYPEIN_ID) activity!!.runOnUiThread(Runnable {
            try {
                val description = findActionById(TYPEIN_ID).editDescription
                if (!TextUtils.isEmpty(description) && description != "http://") {
                    findActionById(TYPEIN_ID).description =
                        description
                    notifyActionChanged(findActionPositionById(TYPEIN_ID))
                    // init is called with the typed URL before findDeviceByBaseUrl looks it up,
                    // the same order used everywhere in this file.
                    hdhrManager!!.init(activity, description.toString())


                    try {
                        discovery =
                            hdhrManager!!.fetchDiscover(hdhrManager!!.findDeviceByBaseUrl(description.toString())
                                .DiscoverURL)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    try {
                        hasSubscription =
                            hdhrManager!!.checkDeviceAuth(discovery!!.DeviceAuth, discovery!!.DeviceID)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    try {
                        if (discovery != null) {
                            var deviceInfo = "Name: " + discovery!!.FriendlyName + "\n"
                            deviceInfo += "ModelNumber: " + discovery!!.ModelNumber + "\n"
                            deviceInfo += "DeviceID: " + discovery!!.DeviceID + "\n"
                            deviceInfo += "HDHomeRun Subscription: $hasSubscription\n"
                            view!!.findViewById<TextView>(R.id.guidance_description)!!.text =
                                deviceInfo
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) { }
        })



        // In the edit field, the text is copied into the description only when it is real, but
        // manager init and discovery below run for any text. Null text makes description!! throw,
        // and the outer catch skips the rest.
        if (action.id == TYPEIN_EDIT_ID) activity!!.runOnUiThread(Runnable {
            try {
                val description = findActionById(TYPEIN_EDIT_ID).editDescription
                if (!TextUtils.isEmpty(description) && description != "http://") {
                    findActionById(TYPEIN_EDIT_ID).description =
                        description
                    notifyActionChanged(findActionPositionById(TYPEIN_EDIT_ID))
                }

                hdhrManager!!.init(activity, description!!.toString())


                try {
                    discovery =
                        hdhrManager!!.fetchDiscover(hdhrManager!!.findDeviceByBaseUrl(description.toString())
                            .DiscoverURL)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    hasSubscription =
                        hdhrManager!!.checkDeviceAuth(discovery!!.DeviceAuth, discovery!!.DeviceID)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    if (discovery != null) {
                        var deviceInfo = "Name: " + discovery!!.FriendlyName + "\n"
                        deviceInfo += "ModelNumber: " + discovery!!.ModelNumber + "\n"
                        deviceInfo += "DeviceID: " + discovery!!.DeviceID + "\n"
                        deviceInfo += "HDHR Subscription: $hasSubscription\n"
                        view!!.findViewById<TextView>(R.id.guidance_description)!!.text =
                            deviceInfo
                    }

                    // A subscribed device disables the XMLTV field and titles it "N/A", whereas
                    // DiscoverRunnable's equivalent blanks the title instead.
                    if (hasSubscription) {
                        findActionById(TYPEIN_ID1).isEnabled = false
                        findActionById(TYPEIN_ID1).isEnabled = false
                        findActionById(TYPEIN_ID1).title = "N/A"
                        notifyActionChanged(findActionPositionById(TYPEIN_ID1))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) { }
        })
        return GuidedAction.ACTION_ID_NEXT
    }

    /**
     * Handles the checkbox and the button row. It first reads the URL field for the current mode
     * and the XMLTV field, then branches on action id and mode. Continue builds currentService for
     * a new service or saves the stored one in edit mode. Delete and Clear cache need edit mode,
     * and Back pops the screen.
     */
    override fun onGuidedActionClicked(action: GuidedAction) {

        if (action.checkSetId == GuidedAction.CHECKBOX_CHECK_SET_ID) {
            channelPrefix = action.isChecked
        }

        // idx is the service position. For a new service (-1) it is -1027, so only the edit-mode
        // branches index services with it.
        val idx = arguments!!.getLong(ARG_DB_INDEX).toInt() - SERVICE_ID_OFFSET

        var linkDescription: CharSequence? = null
        var epg: String? = null
        // This test holds for -1 and for every edit value, so both modes read the fields.
        // linkDescription is read first, so it survives when the XMLTV field is missing.
        if (arguments!!.getLong(ARG_DB_INDEX) >= -1L) {
            val linkId = if (arguments!!.getLong(ARG_DB_INDEX) == -1L) TYPEIN_ID else TYPEIN_EDIT_ID
            try {
                linkDescription = findActionById(linkId).description
                epg = findActionById(TYPEIN_ID1).description.toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        var shLink: String? = ""
        if (linkDescription != null) {
            shLink = linkDescription.toString().trim()
            // Hidden playlists show a mask instead of the stored url
            if (shLink.startsWith("**********")) {
                // The mask written in onCreateActions is fifteen asterisks, so this ten-asterisk
                // prefix matches it and the stored URL takes its place.
                shLink = services[idx].getPlaylistUrl()
            }
        }

        var fragment: GuidedStepSupportFragment
        var newLink = shLink
        // New service. An empty or non-URL link returns silently and leaves the screen open with
        // nothing stored.
        if (arguments!!.getLong(ARG_DB_INDEX) == -1L && action.id == ACTION_CONTINUE_ID) {
            if (TextUtils.isEmpty(shLink)) { // is empty
                return
            }

            if (!Patterns.WEB_URL.matcher(shLink).matches()) { // invalid url
                return
            }

            hdhrManager!!.init(activity, newLink)

            // The id prefers the device's DeviceID, giving "HD:" followed by that id. When no
            // device matches (null) or DeviceID is empty, it uses the current Unix seconds
            // instead, so 12345 becomes "HD:12345".
            val deviceID = hdhrManager?.findDeviceByBaseUrl(newLink)?.DeviceID
            val timeStamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()).toString()
            val id = if (TextUtils.isEmpty(deviceID))
                "HD:".plus(timeStamp) else "HD:".plus(deviceID)

            // The new service lives only in the shared currentService. ChannelSelectionFragment
            // appends it to services on Save, so nothing is stored if the user leaves before that.
            currentService = IptvService(SOURCE_HDHOMERUN, id)

            // EPG1 is always set to this fixed value for HDHomeRun services. The user's XMLTV link
            // goes to EPG2, and only when it is non-empty.
            currentService!!.setEPG1("http://hdhomerun.default")
            currentService!!.setPlaylistUrl(newLink)
            val useChannelPrefix = channelPrefix
            if (useChannelPrefix) currentService!!.setChannelPrefix(1)
            else currentService!!.setChannelPrefix(0)

            if (!TextUtils.isEmpty(epg))
                currentService!!.setEPG2(epg)

            // idx -1 tells LineupDownloadFragment and ChannelSelectionFragment that this is a new
            // service.
            fragment = LineupDownloadFragment.newInstance(
                    newLink,
                    - 1,
                    epg)

            GuidedStepSupportFragment.add(requireActivity().supportFragmentManager, fragment)
        }
        else if (action.id == ACTION_CONTINUE_ID && arguments!!.getLong(ARG_DB_INDEX) > -1) {
            if (!TextUtils.isEmpty(epg)) {
                // EPG2 is overwritten when it is null or differs from the typed value. An empty
                // field never clears a stored link.
                if (services[idx].getEPG2() != null && services[idx].getEPG2() != epg || services[idx].getEPG2() == null)
                    services[idx].setEPG2(epg)
            }

            services[idx].setEPG1("http://hdhomerun.default")

            if (TextUtils.isEmpty(shLink)) { // is empty
                return
            }

            // newLink still equals shLink here, so the link just checked for emptiness is the one
            // validated.
            if (!Patterns.WEB_URL.matcher(newLink).matches()) { // invalid url
                return
            }

            var linkToSave: String? = shLink
            newLink = linkToSave!!
            if (services[idx].getPlaylistUrl() != linkToSave)
                services[idx].setPlaylistUrl(linkToSave)

            val useChannelPrefix = channelPrefix
            if (useChannelPrefix) services[idx].setChannelPrefix(1)
            else services[idx].setChannelPrefix(0)

            // Saved before the lineup step, so the URL, EPG and prefix changes persist whatever
            // the download does. The reload makes the shared list match storage.
            serviceDatabase.saveServices(services)
            // refresh services
            services = serviceDatabase.loadServices()

            fragment = LineupDownloadFragment.newInstance(
                    newLink,
                    idx,
                    epg)

            GuidedStepSupportFragment.add(requireActivity().supportFragmentManager, fragment)
        }
        else if (action.id == ACTION_DELETE_ID && arguments!!.getLong(ARG_DB_INDEX) > -1) {
            PrefsHelper.getLastServiceId(activity)
            try {
                // The entry is marked deleted (name, type 0, active -1) rather than removed.
                // Positions that other screens pass through SERVICE_ID_OFFSET therefore still
                // point at the same services.
                services[idx].setServiceName("Deleted")
                services[idx].setServiceType(0)
                services[idx].setActive(-1)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            serviceDatabase.saveServices(services)
            // refresh services
            services = serviceDatabase.loadServices()

            // Pops this screen, then pops back to the first back-stack entry (flag 0 keeps that
            // entry), and adds PlaylistSetupFragment2 on top.
            requireActivity().supportFragmentManager.popBackStack()
            val firstEntryId = requireActivity().supportFragmentManager.getBackStackEntryAt(0).id
            requireActivity().supportFragmentManager.popBackStack(firstEntryId, 0)

            fragment = PlaylistSetupFragment2()
            GuidedStepSupportFragment.add(requireActivity().supportFragmentManager, fragment)
        }
        else if (action.id == ACTION_CLEAR_CACHE_ID && arguments!!.getLong(ARG_DB_INDEX) > -1) {
            // Clear cache drops the cached playlist entries and deletes the lineup master file,
            // which ChannelSelectionFragment writes under the same "_MASTER" key in storageDir. It
            // also clears the cached EPG files.
            val playlistUrl = services[idx].getPlaylistUrl()
            fileManager.clearEntries(activity, playlistUrl)
            hdhrManager = HdHomeRunManager.getInstance()
            // The lineup URL comes from the device found at the URL in the field, which is not
            // necessarily the stored playlist URL cleared above.
            hdhrManager!!.init(activity, shLink)
            val manager = hdhrManager!!
            val lineupUrl = manager.findDeviceByBaseUrl(shLink).LineupURL
            try {
                val fileName = CacheManager.cacheFileName(lineupUrl + "_MASTER")
                File(manager.storageDir, fileName).delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (services[idx].getEPG1() != null
                && (services[idx].getEPG1().startsWith("http") || services[idx].getEPG1().startsWith("file")))
                fileManager.clearEntries(activity, services[idx].getEPG1())
            if (services[idx].getEPG2() != null
                && (services[idx].getEPG2().startsWith("http") || services[idx].getEPG2().startsWith("file")))
                fileManager.clearEntries(activity, services[idx].getEPG2())
            if (services[idx].getEPG3() != null
                && (services[idx].getEPG3().startsWith("http") || services[idx].getEPG3().startsWith("file")))
                fileManager.clearEntries(activity, services[idx].getEPG3())
            if (services[idx].getEPG4() != null
                && (services[idx].getEPG4().startsWith("http") || services[idx].getEPG4().startsWith("file")))
                fileManager.clearEntries(activity, services[idx].getEPG4())

            ToastHelper(activity).showToast(
                activity!!.resources.getString(R.string.cache_cleared),
                activity!!.resources.getString(R.string.notice))
        }

        else {
            if (action.id == ACTION_BACK_ID) {
                requireActivity().supportFragmentManager.popBackStack()
            }
        }
    }

    /**
     * Continue is enabled when there is at most one service, the app is licensed, or this service
     * was the last one used. For example, with three services, no licence, last used id 2 and
     * ARG_DB_INDEX 1028, idx is 2 and Continue is enabled.
     */
    override fun onCreateButtonActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {

        val idx = arguments!!.getLong(ARG_DB_INDEX) - SERVICE_ID_OFFSET
        val lastUsedId = PrefsHelper.getLastServiceId(activity)
        var enabled = services.size <= 1 || isLicensed || lastUsedId == idx.toInt()
        var action = GuidedAction.Builder(activity)
                .id(ACTION_CONTINUE_ID)
                .enabled(enabled)
                .title(resources.getString(R.string.continue_txt))
                .build()
        actions.add(action)

        // Delete exists only in edit mode and needs a licence. Clear cache is always added and
        // enabled, for a new service too.
        if (arguments!!.getLong(ARG_DB_INDEX) > -1) {
            enabled = PrefsHelper.isLicensed(activity)
            action = GuidedAction.Builder(activity)
                    .id(ACTION_DELETE_ID)
                    .enabled(enabled)
                    .title(resources.getString(R.string.delete))
                    .build()
            actions.add(action)
        }

        enabled = true
        action = GuidedAction.Builder(activity)
                .id(ACTION_CLEAR_CACHE_ID)
                .enabled(enabled)
                .title(resources.getString(R.string.clear_cache))
                .build()
        actions.add(action)
    }

    /**
     * Progress screen. Its arguments put the host URL string under ARG_DB_INDEX, the source type
     * under ARG_SERVICE_INDEX, the service position (-1 for new) under ARG_INDEX and the XMLTV
     * link under ARG_EPG_INDEX. onStart runs LoadLineupRunnable on a new thread. The runnable
     * posts its results back as UI runnables that pop this screen and add the next one.
     */
    class LineupDownloadFragment : GuidedStepSupportFragment() {
        internal var hostActivity: FragmentActivity? = null
        internal lateinit var descriptionView: TextView
        /**
         * Distinct channel groups in first-seen order. LoadLineupRunnable fills the list and
         * OpenChannelSelectionRunnable passes it to ChannelSelectionFragment.
         */
        internal val groups = ArrayList<String>()

        override fun onProvideTheme(): Int {
            return R.style.Theme_Leanback_GuidedStep
        }

        override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
            val bundle = arguments
            val url = bundle!!.getString(ARG_DB_INDEX)
            val extraInfo = bundle.getInt(ARG_SERVICE_INDEX)

            val action = GuidedAction.Builder(activity)
                .id(ACTION_PROCESSING_ID)
                .title(R.string.processing)
                .infoOnly(true)
                .build()
            actions.add(action)
        }

        override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
            val title = getString(R.string.setup_guidedstep_hdhomerun_title)
            val breadcrumb = getString(R.string.setup_guidedstep_plvalidation_breadcrumb)
            val description = getString(R.string.just_a_second)
            return GuidanceStylist.Guidance(
                title,
                description,
                breadcrumb,
                null
            )
        }

        /**
         * The shared helper ErrorFragment is replaced here and again in onStart. The error
         * runnables show whichever instance is current when they run.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            hostActivity = activity
            helper = ErrorFragment()
            isLicensed = PrefsHelper.isLicensed(activity)
        }

        override fun onStart() {
            super.onStart()
            hostActivity = activity
            helper = ErrorFragment()
            val requestType = arguments!!.getInt(ARG_SERVICE_INDEX)
            val playlistLoader = PlaylistLoader.getInstance()

            // newInstance always stores SOURCE_HDHOMERUN, so a new load thread starts on every
            // onStart, including each time the screen is started again.
            if (requestType == SOURCE_HDHOMERUN) {
                val loadThread =
                    Thread(
                        LoadLineupRunnable(
                            this,
                            playlistLoader,
                            requestType
                        )
                    )
                loadThread.start()
            }
        }

        override fun onCreateActionsStylist(): GuidedActionsStylist {
            return ProgressActionPresenter()
        }

        internal class ProgressActionPresenter : GuidedActionsStylist() {

            override fun onProvideItemLayoutId(): Int {
                return R.layout.progress_action_item
            }
        }

        /**
         * Posted on the UI thread after a non-empty lineup. It pops this progress screen and adds
         * ChannelSelectionFragment with the groups, source type, lineup entry count, service
         * position, lineup URL and XMLTV link.
         */
        internal class OpenChannelSelectionRunnable(var context: LoadLineupRunnable,
            private val device: HdHomeRunDevice,
                private val epgLink: String?
        ) : Runnable {
            override fun run() {
                val idx = context.context.arguments!!.getInt(ARG_INDEX)
                val fragment = ChannelSelectionFragment()
                val fm = context.context.requireActivity().supportFragmentManager
                fm.popBackStack()
                val bundle = Bundle()
                val groupIndexes = context.context.groups
                // This count is the full lineup size. It includes entries that
                // ChannelSelectionFragment later skips for a missing number or name.
                val tvgCount = lineups!!.size
                val lineupLink = device.LineupURL
                bundle.putStringArrayList(ARG_GROUP_INDEX, groupIndexes)
                bundle.putInt(ARG_SERVICE_INDEX, context.requestType)
                bundle.putInt(ARG_CHAN_INDEX, tvgCount)
                bundle.putInt(ARG_INDEX, idx)
                bundle.putString(ARG_LINEUP_LINK, lineupLink)
                bundle.putString(ARG_EPG_LINK, epgLink)
                fragment.arguments = bundle
                GuidedStepSupportFragment.add(context.context.requireActivity().supportFragmentManager, fragment)
            }
        }

        /**
         * Pops the progress screen and adds the shared error fragment with code HDR02 over the
         * activity content. It goes on the back stack, so Back dismisses it.
         */
        internal class ShowEmptyLineupRunnable constructor(var context: LoadLineupRunnable)
            : Runnable {

            override fun run() {
                context.context.requireActivity().supportFragmentManager.popBackStack()

                val title =
                    context.context.getString(R.string.m3ulist_error, "HDR02", "Lineup is empty")
                helper!!.setMessage(title)

                val manager = context.context.requireActivity().supportFragmentManager
                val transaction = manager.beginTransaction()
                transaction.add(android.R.id.content, helper!!, null)
                transaction.addToBackStack(null)
                transaction.commit()
            }
        }

        /**
         * Same as the empty-lineup case but with code HDR01. Used when discovery returns nothing
         * or the lineup URL cannot be parsed.
         */
        internal class ShowDiscoveryFailedRunnable constructor(var context: LoadLineupRunnable)
            : Runnable {

            override fun run() {
                context.context.requireActivity().supportFragmentManager.popBackStack()

                val title =
                    context.context.getString(R.string.m3ulist_error, "HDR01", "Discovery failed, invalid host or incompatible HDHR Device")
                helper!!.setMessage(title)

                val manager = context.context.requireActivity().supportFragmentManager
                val transaction = manager.beginTransaction()
                transaction.add(android.R.id.content, helper!!, null)
                transaction.addToBackStack(null)
                transaction.commit()
            }
        }

        /**
         * Caches the guidance TextView in descriptionView and switches it to the
         * download-and-analyse text. LoadLineupRunnable posts this first.
         */
        internal class ShowDownloadingTextRunnable constructor(var context: LoadLineupRunnable) :
            Runnable {
            override fun run() {
                val guidedStepRootView = context.context.view
                context.context.descriptionView =
                    guidedStepRootView!!.findViewById<TextView>(R.id.guidance_description)!!
                context.context.descriptionView.text =
                    context.context.getString(R.string.download_and_analyse)
            }

        }

        /**
         * Gson type for a List<HdHomeRunLineup>, used to read back the saved master lineup file.
         */
        internal class LineupTypeToken : TypeToken<List<HdHomeRunLineup>>()

        /**
         * Worker for one load. It discovers the device, checks the subscription, gets guide data
         * by one of three paths, downloads the lineup, merges earlier edits, then matches guide
         * data and collects groups. It writes the shared discovery, hasSubscription and lineups,
         * and on the XMLTV path also xmlChannels. It ends by posting either the next screen or an
         * error screen.
         */
        internal class LoadLineupRunnable constructor(
            var context: LineupDownloadFragment,
            var loader: PlaylistLoader,
            var requestType: Int
        ) : Runnable {

            override fun run() {
                Looper.prepare()

                context.activity!!.runOnUiThread(ShowDownloadingTextRunnable(this))

                val bundle = context.arguments
                val hostLink = bundle!!.getString(ARG_DB_INDEX)
                val epgLink = bundle.getString(ARG_EPG_INDEX)
                val idx = bundle.getInt(ARG_INDEX)

                hdhrManager = HdHomeRunManager.getInstance()
                hdhrManager!!.init(context.activity, hostLink)
                // device is used again for the lineup URL below. A null device stops the load
                // there with HDR01.
                val device = hdhrManager!!.findDeviceByBaseUrl(hostLink)
                var discoverURL: String? = null
                try {
                    discoverURL = hdhrManager!!.findDeviceByBaseUrl(hostLink).DiscoverURL
                } catch (e: Exception) {
                    e.printStackTrace()
                    discoverURL = hostLink + "/discover.json"
                }

                // Falls back to the host's discover.json when the lookup threw or gave a blank
                // URL, so for host X the request goes to X/discover.json.
                if (discoverURL == null || discoverURL.trim { it <= ' ' } == "") discoverURL = hostLink + "/discover.json"

                try {
                    discovery = hdhrManager!!.fetchDiscover(discoverURL)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    hasSubscription = hdhrManager!!.checkDeviceAuth(
                        discovery!!.DeviceAuth,
                        discovery!!.DeviceID
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Nothing further can be done without discover data, so the error screen is shown
                // and the thread ends.
                if (discovery == null) {
                    context.activity!!.runOnUiThread(ShowDiscoveryFailedRunnable(this))
                    return
                }

                // Download epg data for lineup if any
                var xmlData: ImportResult? = null

                // With a subscription, the full XMLTV guide is fetched from the cloud using
                // DeviceAuth. Any failure is ignored and leaves xmlData null, so no EPG ids are
                // filled in.
                if (hasSubscription) { // Device has a guide subscription
                    val epgUrl = HdHomeRunManager.cloudUrl(
                        "http://my.hdhomerun.com/api/xmltv.php?DeviceAuth=" + discovery!!.DeviceAuth)
                    val uri = Uri.parse(epgUrl)
                    try {
                        val `in` = PlaylistLoader.openStream(context.activity, uri)
                        `in`.use {
                            val epgParser = EpgParser.getInstance()
                            xmlData = epgParser.parseDocument(
                                context.activity,
                                PlaylistLoader.decompressStream(it),
                                Xml.newPullParser(),
                                true, null
                            )
                        }
                    } catch (e: Exception) {
                    }

                } else {

                    if (!hasSubscription && !TextUtils.isEmpty(epgLink)) { // Load the channel ids from the XMLTV link

                        // The XMLTV link is resolved through PlaylistCache before opening.
                        // loadXmlChannels saves the parsed channels, which are then read back from
                        // the "hdhr" channel store and sorted by display name. This path leaves
                        // xmlData null, so the EPG match below is skipped.
                        val remLink = PlaylistCache.getPlaylistUrl(context.activity, "xmltv", epgLink)

                        val u = Uri.parse(remLink)
                        try {
                            val m = PlaylistLoader.openStream(context.activity, u)
                            m.use {
                                loadXmlChannels(context.activity, PlaylistLoader.decompressStream(it))
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        xmlChannels = ChannelFileStore.loadChannels(context.hostActivity, "hdhr")
                        if (xmlChannels != null && xmlChannels!!.size > 0) {
                            Collections.sort<XMLChannel>(
                                xmlChannels!!,
                                XMLChannel.DisplayNameComparator
                            )
                        }
                    }
                    else {
                        // With no subscription and no XMLTV link, the device's own guide.php
                        // listing is fetched instead.
                        val manager = hdhrManager
                        val deviceAuthToken = discovery!!.DeviceAuth
                        val userAgent = PrefsHelper.getUserAgent(manager!!.context)
                        manager.userAgent = userAgent

                        // Setting request to get the TV guide
                        val epoch = System.currentTimeMillis() / 1000L
                        val calendar = Calendar.getInstance()
                        calendar.timeInMillis = System.currentTimeMillis()
                        val hour: Int = calendar.get(Calendar.HOUR_OF_DAY)
                        calendar.get(Calendar.MINUTE)
                        calendar.timeInMillis = System.currentTimeMillis()
                        // Start is the current hour with minutes and seconds zeroed, in epoch
                        // seconds. A run at 14:37:52 local time asks for the guide from 14:00:00.
                        calendar[Calendar.HOUR_OF_DAY] = hour
                        calendar[Calendar.MINUTE] = 0
                        calendar[Calendar.SECOND] = 0
                        val currentTimeInMillis: Long = calendar.timeInMillis
                        val startTimeUrl = currentTimeInMillis / 1000L

                        val parsed: HttpUrl? = HdHomeRunManager.cloudUrl("https://api.hdhomerun.com/api/guide.php?DeviceAuth=$deviceAuthToken&Start=$startTimeUrl").toHttpUrlOrNull()
                        val url: HttpUrl = parsed!!.newBuilder().build()
                        val builder: Request.Builder = Request.Builder().url(url)
                        builder.addHeader("Connection", "keep-alive")
                        builder.addHeader("Accept", "*/*")
                        // Accept-Encoding identity asks the server for an uncompressed body.
                        builder.addHeader("Accept-Encoding", "identity")
                        builder.addHeader("User-Agent", manager.userAgent)
                        val requestBuilder = builder.build()

                        var guideResult: List<TunerModels.HDHRGuide>? = null
                        try {
                            val downloadTask = manager.createHttpClient().newCall(requestBuilder)
                            val response = downloadTask.execute()
                            if (response != null) {
                                response.use { response ->
                                    if (response.code == 200) {
                                        var responseData = ""
                                        try {
                                            responseData = response.body!!.string()
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }

                                        try {
                                            // Get a json parser
                                            val builder: GsonBuilder = GsonBuilder()
                                            builder.setLenient()
                                            builder.setPrettyPrinting()
                                            val gson: Gson = builder.create()
                                            // Lenient parsing tolerates loose JSON. Any failure
                                            // leaves guideResult null, which
                                            // importHdhrGuide is then given.
                                            guideResult = gson.fromJson(responseData, GuideListTypeToken().type)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        try {
                            // Any exception here leaves xmlData null, which skips the EPG id match
                            // further down.
                            xmlData = EpgParser.getInstance().importHdhrGuide(guideResult)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                // download & validate lineup
                val manager = hdhrManager
                // The lineup request uses the same headers as the guide request. The user agent is
                // read from preferences again on each run.
                val masterUrl = device?.LineupURL
                val userAgent = PrefsHelper.getUserAgent(manager!!.context)
                manager.userAgent = userAgent
                val parsed: HttpUrl? = try {
                    masterUrl?.toHttpUrlOrNull()
                } catch (ex: IllegalArgumentException) {
                    null
                }
                // A missing device or a lineup URL that OkHttp cannot parse stops the load with
                // error HDR01.
                if (parsed == null) {
                    context.activity!!.runOnUiThread(ShowDiscoveryFailedRunnable(this))
                    return
                }
                val url: HttpUrl = parsed!!.newBuilder().build()
                val builder: Request.Builder = Request.Builder().url(url)
                builder.addHeader("Connection", "keep-alive")
                builder.addHeader("Accept", "*/*")
                builder.addHeader("Accept-Encoding", "identity")
                builder.addHeader("User-Agent", manager.userAgent)
                val requestBuilder = builder.build()

                var lineupResult: List<HdHomeRunLineup>? = null
                try {
                    val downloadTask = manager.createHttpClient().newCall(requestBuilder)
                    val response = downloadTask.execute()
                    response.use { response ->
                        if (response.code == 200) {
                            var responseData = ""
                            try {
                                responseData = response.body?.string() ?: ""
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            try {
                                // Get a json parser
                                val builder: GsonBuilder = GsonBuilder()
                                builder.setLenient()
                                builder.setPrettyPrinting()
                                val gson: Gson = builder.create()
                                lineupResult = gson.fromJson(responseData, LineupListTypeToken().type)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Published to the shared companion so that OpenChannelSelectionRunnable and
                // ChannelSelectionFragment can read it.
                lineups = lineupResult

                var oldlineupResult: List<HdHomeRunLineup>? = null

                // Earlier user edits are merged only when editing an existing service that has no
                // subscription and has an XMLTV link. The master file is the JSON that
                // ChannelSelectionFragment saved under this same lineup URL.
                if (idx > -1 && !hasSubscription && !TextUtils.isEmpty(epgLink)) {

                    val oldlineupLink = device.LineupURL

                    val oldlineupData = hdhrManager!!.readMasterFile(oldlineupLink)
                    try {
                        // Get a json parser
                        val builder: GsonBuilder = GsonBuilder()
                        builder.setLenient()
                        builder.setPrettyPrinting()
                        val gson: Gson = builder.create()
                        oldlineupResult = gson.fromJson(oldlineupData, LineupTypeToken().type)
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Entries are matched by stream URL through a linear search, and the first match
                // wins. A matched entry takes the saved number, name, EPG id, group and logo. With
                // a new lineup of three entries, two of whose URLs appear in the old file, those
                // two keep their edits and the third keeps its downloaded fields.
                if (oldlineupResult != null && oldlineupResult!!.size > 0) {
                    if (lineups != null && lineups!!.size > 0) {
                        // Old channels available
                        for (i in lineups!!.indices) {
                            // Check if channel exists in old lineup
                            val url = lineups!![i].URL
                            var item: HdHomeRunLineup? = null
                            for (j in oldlineupResult!!.indices) {
                                if (oldlineupResult!![j].URL == url) {
                                    item = oldlineupResult!![j]
                                    break
                                }
                            }
                            if (item != null) {
                                lineups!![i].GuideNumber = item.GuideNumber
                                lineups!![i].GuideName = item.GuideName
                                lineups!![i].EpgId = item.EpgId
                                lineups!![i].Group = item.Group
                                lineups!![i].ChannelLogo = item.ChannelLogo
                            }
                        }
                    }
                    else {
                        // No new channels, keep the old lineup
                        lineups = oldlineupResult
                    }
                }


                var tvgAll: List<ChannelInfo>? = null
                if (lineups != null && lineups!!.size > 0) { // Lineup available
                    // Guide data feeds the match only from the subscription or guide.php paths,
                    // that is when no XMLTV link is set. Its items are cast to ChannelInfo.
                    if (xmlData != null && (hasSubscription || TextUtils.isEmpty(epgLink)))
                        tvgAll = xmlData!!.items as List<ChannelInfo>
                    for (i in lineups!!.indices) {
                        if (tvgAll != null && tvgAll!!.size > 0) {
                            for (j in tvgAll!!.indices) {
                                // A lineup entry takes the EPG id and logo of the first guide
                                // channel whose display number equals its GuideNumber, so
                                // GuideNumber "5.1" matches displayNumber "5.1". The epg_id read
                                // is guarded, so a channel without one leaves EpgId as it was but
                                // still supplies its logo.
                                if (tvgAll!![j].displayNumber == lineups!![i].GuideNumber) {
                                    try {
                                        lineups!![i].EpgId =
                                            tvgAll!![j].getInternalProviderData().get("epg_id").toString()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                    lineups!![i].ChannelLogo = tvgAll!![j].channelLogo
                                    break
                                }
                            }
                        }
                        // Groups
                        if (TextUtils.isEmpty(lineups!![i].Group))
                            // Entries without a group get "HDHR", so every entry lands in some
                            // group and a non-empty lineup always yields at least one group.
                            lineups!![i].Group = "HDHR"

                        // Each group is added once, in first-seen order; groups A, HDHR, A yield
                        // [A, HDHR].
                        if (lineups!![i].Group != null && !context.groups.contains(lineups!![i].Group))
                            context.groups.add(lineups!![i].Group)
                    }

                    context.activity!!.runOnUiThread(OpenChannelSelectionRunnable(this,
                        device, epgLink))
                }
                else
                    context.activity!!.runOnUiThread(ShowEmptyLineupRunnable(this))
            }
        }

        companion object {

            /**
             * Packs the arguments that LoadLineupRunnable reads: the host URL under ARG_DB_INDEX,
             * the source type, the service position (-1 for new) and the XMLTV link.
             */
            fun newInstance(url: String?, idx: Int, epgLink: String?): LineupDownloadFragment {

                val fragment = LineupDownloadFragment()
                val bundle = Bundle()
                bundle.putString(ARG_DB_INDEX, url)
                bundle.putInt(ARG_SERVICE_INDEX, SOURCE_HDHOMERUN)
                bundle.putInt(ARG_INDEX, idx)
                bundle.putString(ARG_EPG_INDEX, epgLink)
                fragment.arguments = bundle
                return fragment
            }

            /**
             * Shared error screen. It is created in onCreate and onStart and shown by the two
             * failure runnables.
             */
            private var helper: ErrorFragment? = null

            /**
             * Parses an XMLTV stream and builds one XMLChannel per channel from its epg_id,
             * display name and logo, sorted by ChannelIdComparator. Channels whose epg_id lookup
             * throws are skipped. Parse failures are printed and save nothing.
             */
            private fun loadXmlChannels(context: FragmentActivity?, xmlStream: InputStream?) {

                try {
                    val parser = EpgParser.getInstance()
                    val data = parser.parseDocument(
                        context,
                        xmlStream,
                        Xml.newPullParser(),
                        true, null
                    )

                    if (data != null) {
                        val channelList = ArrayList<XMLChannel>()
                        val channels: List<ChannelInfo> = data.items as List<ChannelInfo>
                        for (i in channels.indices) {
                            try {
                                val channel = XMLChannel(
                                    channels[i].getInternalProviderData().get("epg_id").toString(),
                                    channels[i].getDisplayName(),
                                    channels[i].channelLogo
                                )
                                channelList.add(channel)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        Collections.sort<XMLChannel>(
                            channelList,
                            ChannelIdComparator()
                        )

                        if (channelList.size > 0) {
                            try {
                                val plData = ChannelFileStore.storage
                                // The save runs on this worker thread, which reads the file back
                                // right after, and only when at least one channel was built.
                                ChannelSaveTask(context, channelList).call()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }


    /**
     * Final screen, listing the lineup with one row per channel. Rows open ChannelEditFragment.
     * Save writes the lineup master file, sets the service's active groups, stores services and
     * opens the EPG editor. It reads the shared lineups, xmlChannels, services and currentService
     * set by the earlier screens.
     */
    class ChannelSelectionFragment : GuidedStepSupportFragment() {

        internal var channelCount = 0
        internal var lineupLink: String? = ""

        override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
            val bundle = arguments
            val idx = bundle!!.getInt(ARG_INDEX)
            // Rows are editable only when an XMLTV channel list has been imported. xmlChannels
            // keeps the value from an earlier load when this load did not use an XMLTV link.
            val channelPlaylistImported = xmlChannels != null && xmlChannels!!.size > 0

            if (lineups != null && lineups!!.size > 0) {
                for (i in lineups!!.indices) {
                    // Entries with no number or name get no row, but row ids keep the lineup
                    // index. With valid entries 0 and 2 the rows are 6000 and 6002, so a click
                    // maps straight back to lineups[2].
                    if (lineups!![i] == null || lineups!![i].GuideNumber == null || lineups!![i].GuideName == null)
                        continue

                    val linkInfo = lineups!![i].GuideNumber + " - " + lineups!![i].GuideName
                    val actionId = ACTION_ADD_TO_FAVORITES_ID + i.toLong()
                    val action = GuidedAction.Builder(activity)
                        .id(actionId)
                        .title(linkInfo)
                        .description("")
                        .editable(channelPlaylistImported)
                        .enabled(channelPlaylistImported)
                        .build()
                    actions.add(action)
                }
            }
        }

        override fun onCreateButtonActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
            val action = GuidedAction.Builder(activity)
                .id(ACTION_SAVE_ID)
                .enabled(true)
                .title(getString(R.string.save))
                .build()
            actions.add(action)
        }

        override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
            val bundle = arguments
            channelCount = bundle!!.getInt(ARG_CHAN_INDEX)
            val channelPlaylistImported = xmlChannels != null && xmlChannels!!.size > 0

            var breadcrumb = ""
            if (channelPlaylistImported) {
                breadcrumb = getString(R.string.setup_hdhomerun_results_breadcrumb)
            }

            // The description is filled with channelCount, the full lineup size from
            // ARG_CHAN_INDEX, and with 0 as its second value.
            return GuidanceStylist.Guidance(
                getString(R.string.setup_guidedstep_playlistmain_title),
                getString(
                    R.string.setup_guidedstep_results_description,
                    channelCount,
                    0
                ),
                breadcrumb,
                null
            )
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
        }

        override fun onProvideTheme(): Int {
            return R.style.Theme_Leanback_GuidedStep
        }

        override fun onGuidedActionClicked(action: GuidedAction) {

            val groups = ArrayList<String>()
            groups.clear()

            // Save collects the distinct groups of entries that have a row and a group, in lineup
            // order.
            if (action.id == ACTION_SAVE_ID) {
                actions.size
                val idx = arguments!!.getInt(ARG_INDEX)
                if (lineups != null && lineups!!.size > 0) {
                    for (i in lineups!!.indices) {
                        // Groups
                        if (lineups!![i] != null && lineups!![i].GuideNumber != null
                            && lineups!![i].GuideName != null && lineups!![i].Group != null
                            && !groups.contains(lineups!![i].Group)
                        )
                            groups.add(lineups!![i].Group)
                    }
                }

                lineupLink = arguments!!.getString(ARG_LINEUP_LINK)

                val gson = Gson()
                val manager = hdhrManager
                val link = lineupLink
                // The whole lineup, including entries without a row, is saved as JSON under the
                // lineup URL plus "_MASTER" in storageDir. LoadLineupRunnable reads it back to
                // restore edits, and Clear cache deletes it.
                val json = gson.toJson(lineups)
                try {
                    manager!!.settings.writeCacheAsync(109500,
                            manager.storageDir, link + "_MASTER", json)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                val title: String

                if (idx > -1) {
                    // Edit mode clears the old group list and then replaces it. A new service gets
                    // its groups and is appended to services only at this point.
                    if (services[idx] != null && services[idx].getActiveGroups() != null)
                        services[idx].getActiveGroups().clear()
                    services[idx].setActiveGroups(groups)
                    title = services[idx].getServiceName()
                } else {
                    currentService!!.setActiveGroups(groups)
                    title = currentService!!.getServiceName()
                    services.add(currentService!!)
                    services.size
                }

                // Saving and then reloading keeps the shared list matching storage. The EPG editor
                // is opened with the same position, which is -1 for a new service.
                serviceDatabase.saveServices(services)
                // refresh services
                services = serviceDatabase.loadServices()

                val f = EpgSourceFragment.EpgEditFragment.newInstance(
                        idx,
                        title)
                GuidedStepSupportFragment.add(requireActivity().supportFragmentManager, f)

            } else if (action.id >= ACTION_ADD_TO_FAVORITES_ID) {
                val fragment = ChannelEditFragment()
                val bundle = Bundle()
                bundle.putInt(CHANPOINTER_INDEX, action.id.toInt() - ACTION_ADD_TO_FAVORITES_ID.toInt())
                fragment.arguments = bundle

                val fm = requireActivity().supportFragmentManager
                GuidedStepSupportFragment.add(fm, fragment)
            }
        }
    }

    companion object {
        /**
         * ARG_DB_INDEX carries a Long in HdHomeRunSetupFragment (-1, or position plus offset) but
         * the host URL as a String in LineupDownloadFragment.
         */
        const val ARG_DB_INDEX = "arg.db.index"
        const val ARG_SERVICE_INDEX = "arg.service.index"
        const val ARG_INDEX = "arg.idx.index"
        const val ARG_EPG_INDEX = "arg.epg.index"
        const val ARG_GROUP_INDEX = "arg.group.index"
        const val ARG_CHAN_INDEX = "arg.chan.index"
        const val ARG_LINEUP_LINK = "arg.lineup.link"
        const val ARG_EPG_LINK = "arg.epg.link"
        const val CHANPOINTER_INDEX = "chanpointer"

        // The service position is passed in ARG_DB_INDEX shifted by this offset
        const val SERVICE_ID_OFFSET = 1026

        /**
         * Source type stored under ARG_SERVICE_INDEX and given to IptvService for new services.
         */
        const val SOURCE_HDHOMERUN = 1006
        const val EPG_URL_NUMBER = 2

        const val ACTION_CONTINUE_ID = 0L
        const val ACTION_BACK_ID = 1L
        /**
         * ACTION_BACK_ID and ACTION_PROCESSING_ID share the value 1. The processing row exists
         * only on LineupDownloadFragment.
         */
        const val ACTION_PROCESSING_ID = 1L
        const val ACTION_DELETE_ID = 2L
        const val POPUPCHOOSE_ID = 3L
        const val ACTION_SAVE_ID = 9L
        const val ACTION_CLEAR_CACHE_ID = 92L
        const val ACTION_CHANNELPREFIX = 93L
        const val TYPEIN_ID1 = 200L
        const val TYPEIN_ID = 1016L
        const val TYPEIN_EDIT_ID = 1026L
        /**
         * CHOICE_ID + i numbers the device popup entries and ACTION_ADD_TO_FAVORITES_ID + i
         * numbers the channel rows. Both ranges start above the fixed ids.
         */
        const val CHOICE_ID = 5000L
        const val ACTION_ADD_TO_FAVORITES_ID = 6000L

        /**
         * Companion state shared by all three screens and their runnables. serviceDatabase and
         * services are set in HdHomeRunSetupFragment.onCreateActions and must be loaded before the
         * other screens save.
         */
        lateinit var serviceDatabase: IptvServiceLoader
        var services = ArrayList<IptvService>()
        /**
         * Set only by Continue for a new service, and read when ChannelSelectionFragment saves.
         */
        var currentService: IptvService? = null
        var isLicensed = false
        var deviceAction: GuidedAction? = null
        var hdhrManager: HdHomeRunManager? = null
        /**
         * Written by the LoadLineupRunnable worker and read on the UI thread by the channel
         * selection screen.
         */
        @JvmField var lineups: List<HdHomeRunLineup>? = null
        /**
         * Overwritten by every discovery attempt, whether from the setup screen, DiscoverRunnable
         * or the lineup worker.
         */
        var discovery: HdHomeRunDiscover? = null
        var hasSubscription = false
        /**
         * Starts as an empty list, so channel rows stay read-only until an XMLTV link has been
         * loaded.
         */
        @JvmField var xmlChannels: ArrayList<XMLChannel>? = ArrayList()
        /**
         * Playlist cache used by Clear cache to drop entries for the playlist and EPG links.
         */
        val fileManager: PlaylistCache = PlaylistCache.getInstance()
    }
}
