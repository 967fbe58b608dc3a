/*
 * Keeps the system's recorded-programs provider in step with three recording sources: a
 * recordings.json list in the local recordings folder, storage devices listed by HdHomeRunManager,
 * and services reached through JellyfinClient. syncRecordings drives everything in a fixed order.
 * It first deletes provider rows whose service_id is 1007 or the legacy id, then reads the pruned
 * json file and the remaining provider rows, fetches the device and IPTV lists, and merges all of
 * them keyed by playUri. Provider rows that still match a source feed a rewrite of
 * recordings.json, and source items with no provider row go through RecordMapper and
 * RecordingInserter. The tuner and iptvServices fields are overwritten on every sync.
 */
package app.recording

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.text.TextUtils
import androidx.activity.z
import app.iptv.JellyfinClient
import app.iptv.ProgramLoader
import app.playlist.PrefsHelper
import app.json.HdHomeRunManager
import app.json.RecordingDetailsListTypeToken
import app.json.RecordingListTypeToken
import com.solrorio.tuner.util.IptvServiceLoader
import tvcontract.ChannelUriHelper
import com.galmetix.media.tv.companionlibrary.model.ChannelModelData
import com.galmetix.media.tv.companionlibrary.model.ProgramInfo
import com.solrorio.tuner.model.IptvService
import com.solrorio.tuner.model.TunerModels
import com.solrorio.tuner.util.ChannelUtil
import com.solrorio.tuner.util.EpgParser
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.function.BinaryOperator
import java.util.function.Function
import java.util.stream.Collectors

object RecordingSync {
    /**
     * Second-precision pattern with a numeric zone offset. syncRecordings formats each device time
     * with it and parses it back, so a value that is already whole seconds comes back unchanged:
     * 1000 s gives 1,000,000 ms both before and after.
     */
    val DATE_FORMAT: SimpleDateFormat = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
    /**
     * Compared as text with each provider row's service_id at the start of syncRecordings, where
     * matching rows are deleted. It is also passed to ChannelModelData.put for every item built
     * from the storage devices.
     */
    const val LEGACY_SERVICE_ID: String = "15015"
    /**
     * Reassigned to HdHomeRunManager.getInstance() and initialized on each syncRecordings call; it
     * stays null until the first sync.
     */
    var tuner: HdHomeRunManager? = null
    /**
     * Replaced by the result of IptvServiceLoader.loadServices() on each sync. Only entries with
     * serviceType 1007 and a name other than "Deleted" are read.
     */
    var iptvServices: ArrayList<IptvService> = ArrayList()

    /**
     * This reads every recorded-program row, with no selection. Any failure, including a
     * null cursor hitting cursor!!, is swallowed, and the rows collected so far are returned.
     */
    @JvmStatic
    fun getRecordedItems(context: Context): ArrayList<RecordingItem?> {
        var recordings = ArrayList<RecordingItem?>()

        // Same column set as queryPrograms, so both methods read the same columns of each
        // recorded-program row.
        var PROJECTION = arrayOf(
            "_id",
            "input_id",
            "channel_id",
            "end_time_utc_millis",
            "episode_display_number",
            "episode_title",
            "long_description",
            "broadcast_genre",
            "canonical_genre",
            "poster_art_uri",
            "recording_data_uri",
            "recording_duration_millis",
            "recording_expire_time_utc_millis",
            "season_display_number",
            "season_title",
            "short_description",
            "start_time_utc_millis",
            "thumbnail_uri",
            "title",
            "internal_provider_data")

        try {
            context.applicationContext.contentResolver.query(ChannelUriHelper.RecordedPrograms.CONTENT_URI, PROJECTION, null, null, null)
                .use { cursor ->
                    while (cursor!!.moveToNext()) {
                        var info = ProgramInfo.fromCursor(cursor)
                        var recordingItem = RecordingItem()
                        // The provider row id, which syncRecordings keeps as the value in its
                        // playUri-to-id map.
                        recordingItem.id = info.id
                        // A row stored without a channel has no channel uri to look up.
                        recordingItem.channelName = if (info.channelId == -1L) null else
                            ChannelUtil.getChannelDisplayName(context.applicationContext.contentResolver, PrefsHelper.getInputId(), info.channelId)
                        recordingItem.title = info.title
                        recordingItem.description = info.longDescription
                        recordingItem.shortDescription = info.shortDescription
                        recordingItem.startTimeMillis = info.startTimeUtcMillis
                        recordingItem.endTimeMillis = info.endTimeUtcMillis
                        recordingItem.durationMillis = info.recordingDurationMillis
                        // Both genre arrays go through z.y and are stored as inputId and
                        // channelId. Items built from the storage devices hold the text HDHR in
                        // these two fields instead.
                        recordingItem.inputId = z.y(info.broadcastGenres)
                        recordingItem.channelId = z.y(info.canonicalGenres)
                        recordingItem.episodeNumber = info.episodeDisplayNumber
                        recordingItem.episodeTitle = info.episodeTitle
                        recordingItem.posterUri = info.posterArtUri
                        // Every map in syncRecordings is keyed on playUri, so this row matches
                        // file, device and IPTV items only when their recording data URIs are
                        // equal.
                        recordingItem.playUri = info.recordingDataUri
                        recordingItem.seasonNumber = info.seasonDisplayNumber
                        recordingItem.displayTitle = info.seasonTitle
                        recordingItem.imageUri = info.thumbnailUri

                        // Local recordings keep the folder that holds their data
                        var fileDirectory: String? = ""
                        if (info.recordingDataUri != null) {
                            var possibleFileUri: Uri? =
                                Uri.parse(info.recordingDataUri)
                            if (possibleFileUri != null && possibleFileUri!!.getPath() != null) {

                                if ("file".equals(possibleFileUri!!.getScheme())) {
                                    var fileCheck =
                                        File(possibleFileUri!!.getPath()!!)
                                    try {
                                        fileDirectory = fileCheck.getParent()
                                    } catch (e: java.lang.Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }

                        // loadRecordingsFile and the rewrite in syncRecordings keep an entry only
                        // when this value equals the recordings directory path exactly.
                        recordingItem.folderPath = fileDirectory

                        if (info.getInternalProviderData() != null) {
                            // The provider data is kept as the bytes of its string form; Kotlin's
                            // toByteArray with no argument encodes in UTF-8.
                            recordingItem.internalProviderData =
                                info.getInternalProviderData().toString().toByteArray()
                        }

                        recordings.add(recordingItem)
                    }
                }
        } catch (e: java.lang.Exception) {
        }

        return recordings
    }

    @JvmStatic
    fun loadRecordingsFile(context: Context): ArrayList<RecordingItem?> {
        var recordings = ArrayList<RecordingItem?>()
        var fileRecordings: List<RecordingItem?>? = ArrayList<RecordingItem?>()
        val mediaStorage = MediaStorageMonitor(context)
        val recordingsDir = mediaStorage.recordingDirectory
        if (recordingsDir == null) {
            return ArrayList()
        }
        val recordingsFile = File(recordingsDir, "recordings.json")
        if (!recordingsFile.isFile()) {
            recordingsFile.isFile()
            return recordings
        }
        // Lenient parsing accepts slightly malformed JSON; pretty printing has no effect on
        // reading.
        val gson: Gson = GsonBuilder().setLenient().setPrettyPrinting().create()
        try {
            // If reading or parsing throws, fileRecordings stays the empty list set above. Nothing
            // is then kept, the rewrite below is skipped, and the file on disk is left as it was.
            FileReader(recordingsFile).use { theinput ->
                fileRecordings = gson.fromJson<List<RecordingItem?>>(
                    theinput,
                    RecordingListType().type
                )
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        // An empty file parses to null
        if (fileRecordings == null) {
            fileRecordings = ArrayList<RecordingItem?>()
        }
        // Keep only recordings in the current folder whose data directory still exists
        for (i in fileRecordings!!.indices) {
            var theRecording = fileRecordings!![i]
            if (theRecording == null) {
                continue
            }
            if (theRecording.folderPath == null) {
                continue
            }
            if (theRecording.folderPath != recordingsDir.getPath()) {
                continue
            }

            var theRecordingUri: String? = theRecording.playUri

            if (theRecordingUri != null) {
                var possibleUri: Uri? =
                    Uri.parse(theRecordingUri)

                if (possibleUri != null) {
                    if (possibleUri!!.getPath() != null) {
                        // An entry is dropped when its playUri is not a file URI or when its path
                        // is not an existing directory.
                        if ("file".equals(possibleUri!!.getScheme())) {
                            var fileCheck = File(possibleUri!!.getPath())
                            fileCheck.getPath()
                            fileCheck.isDirectory()
                            var fileExists = fileCheck.isDirectory()

                            if (fileExists) {
                                recordings.add(theRecording)
                            }
                        }
                    }

                }


            }
        }

        // The file is rewritten only when something was dropped. For example, 5 parsed entries
        // with 2 missing folders leave 3, and the file is overwritten with those 3. Null entries
        // count as dropped too.
        if (recordings!!.size < fileRecordings!!.size) {
            val mediaStorage = MediaStorageMonitor(context)
            val recordingsDir = mediaStorage.recordingDirectory
            // Plain Gson writes compact JSON, unlike the pretty-printing configuration used for
            // reading above.
            val gson = Gson()
            val recordingsFile = File(recordingsDir, "recordings.json")

            recordingsFile.toString()
            try {
                // FileWriter truncates the existing file before the kept list is written.
                val fileWriter = FileWriter(recordingsFile.toString())
                gson.toJson(recordings, fileWriter)
                fileWriter.flush()
                fileWriter.close()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        return recordings
    }

    /**
     * Runs the whole reconciliation on the calling thread, blocking on provider queries and
     * deletes, file reads and writes, synchronous OkHttp execute() calls and an awaited AsyncTask.
     * The delete passes must come first, because getRecordedItems and the maps built later must no
     * longer see those rows.
     */
    @JvmStatic
    fun syncRecordings(context: Context) {

        // Returns an empty or partial list when the query fails, never null.
        var recordedPrograms = queryPrograms(context)

        // Remove recorded programs that belong to service type 1007
        if (recordedPrograms != null) {

            for (i in recordedPrograms.indices) {
                var thisProgram = recordedPrograms.get(i)
                if (thisProgram.getInternalProviderData() == null) {
                    continue
                }

                try {
                    var serviceIdQueryFetch: Any? = thisProgram.getInternalProviderData().get("service_id")
                    var serviceIdId: String = (serviceIdQueryFetch).toString()

                    if (thisProgram.getInternalProviderData() != null) {
                        if (thisProgram.getInternalProviderData().get("service_id") != null) {
                            serviceIdQueryFetch = thisProgram.getInternalProviderData().get("service_id")
                            // The cast requires service_id to be stored as a String. Any other
                            // type, or text that toInt cannot parse, throws, and the catch moves
                            // on to the next row without deleting it. A stored "1007" leads to the
                            // delete.
                            serviceIdId = (serviceIdQueryFetch as String)
                            if (serviceIdId.toInt() == 1007) {
                                var uri = ChannelUriHelper.RecordedPrograms.CONTENT_URI
                                val programUri = ContentUris.withAppendedId(uri, thisProgram.id)

                                programUri.toString()
                                // This delete runs directly on the calling thread, unlike the
                                // delete in the next loop.
                                context.contentResolver.delete(programUri, null, null)
                                continue
                            }
                        }
                    }

                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    continue
                }

                try {
                    thisProgram.toString()
                    Integer.valueOf(thisProgram.getInternalProviderData().get("service_id") as String?)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Queried again, so the rows deleted above are gone before the legacy-id check.
        var recordedProgramsFilter = queryPrograms(context)
        var legacyServiceId = LEGACY_SERVICE_ID

        // Remove recorded programs stored under the legacy service id
        if (recordedProgramsFilter != null) {

            for (i in recordedProgramsFilter.indices) {
                var thisProgram = recordedProgramsFilter.get(i)
                if (thisProgram.getInternalProviderData() == null) {
                    continue
                }

                try {
                    if (thisProgram.getInternalProviderData() != null) {
                        if (thisProgram.getInternalProviderData().get("service_id") != null) {
                            // service_id is compared here through its toString text, so a stored
                            // string or a stored number that prints as the legacy id both match.
                            if (thisProgram.getInternalProviderData().get("service_id")!!.toString() == legacyServiceId) {
                                var uri = ChannelUriHelper.RecordedPrograms.CONTENT_URI
                                val programUri = ContentUris.withAppendedId(uri, thisProgram.id)
                                // This delete runs on the thread pool and is awaited, so
                                // getRecordedItems further down no longer sees these rows.
                                UriDeleteTask(
                                    context,
                                    programUri
                                ).executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR
                                ).get()
                            }
                        }
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Called after both delete passes; it also prunes recordings.json on disk as a side
        // effect.
        val lineupRecordings = loadRecordingsFile(context)

        // Read after the deletes, so the provider maps below hold only rows that survived them.
        val programsRecorded = getRecordedItems(context)

        val dateFormat: DateFormat = DATE_FORMAT
        val hdhrRecordings = ArrayList<RecordingItem?>()

        // The shared manager is fetched and initialized on every sync before its storageDevices
        // list is read.
        tuner = HdHomeRunManager.getInstance()
        tuner!!.init(context, null)
        val hdhrDevices = tuner!!.storageDevices

        // With a null or empty device list, the whole device section is skipped and hdhrRecordings
        // stays empty.
        if ((hdhrDevices?.size ?: 0) > 0) {
            val deviceTuner = tuner!!
            var storageIds: ArrayList<String?>? = ArrayList()
            val devices = deviceTuner.storageDevices
            if (devices != null) {
                for (d in devices.indices) {
                    // The cast requires each device entry to be a TunerModels.HdHomeRunDevice.
                    // Only the StorageID is kept here, and each id is looked up again below.
                    storageIds!!.add((devices[d] as TunerModels.HdHomeRunDevice).StorageID)
                }
            } else {
                storageIds = null
            }

            // Device Loop
            for (x in storageIds!!.indices) {
                val itemId = storageIds[x]

                if (itemId == null) {
                    continue
                }

                // Ids that are null, or that no longer resolve to a device, are skipped.
                if (tuner!!.findDeviceByStorageId(itemId) == null) {
                    continue
                }

                val storageURL = tuner!!.findDeviceByStorageId(itemId)!!.StorageURL

                val storageTuner = tuner!!
                // The shared manager's userAgent is rebuilt before each request and then sent in
                // the User-Agent header.
                storageTuner.userAgent = PrefsHelper.buildUserAgent(storageTuner.context)
                val storageHttpUrl = storageURL!!.toHttpUrlOrNull()!!.newBuilder().build()
                // Accept-Encoding identity asks the device for an uncompressed body.
                val recordingsRequest = Request.Builder()
                    .url(storageHttpUrl.toString())
                    .addHeader("Connection", "keep-alive")
                    .addHeader("Accept", "*/*")
                    .addHeader("Accept-Encoding", "identity")
                    .addHeader("User-Agent", storageTuner.userAgent)
                    .build()

                // recordingsList ends up null on a non-200 status, unparsable JSON or a network
                // exception. A failure to read the body becomes an empty string, which Gson parses
                // to null. The use block closes the response in every case.
                val recordingsList: List<TunerModels.HDHRRecording>? = try {
                    storageTuner.createHttpClient().newCall(recordingsRequest).execute().use { response ->
                        if (response.code == 200) {
                            val responseBody: String = try {
                                response.body!!.string()
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                                ""
                            }
                            try {
                                GsonBuilder().setLenient().setPrettyPrinting().create()
                                    .fromJson<List<TunerModels.HDHRRecording>>(responseBody, RecordingListTypeToken().type)
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                                null
                            }
                        } else {
                            null
                        }
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    null
                }

                // Each entry in this top-level list can carry an EpisodesURL, which is fetched the
                // same way to get the individual episodes.
                if (recordingsList != null && recordingsList.size > 0) {

                    for (a in recordingsList.indices) {
                        val recordingsTitle = recordingsList.get(a).Title
                        val showsURL = recordingsList.get(a).EpisodesURL

                        // Entries without an EpisodesURL add no items.
                        if (recordingsList.get(a) != null && recordingsList.get(a).EpisodesURL != null) {
                            val episodesTuner = tuner!!
                            val episodesSource = recordingsList.get(a).EpisodesURL
                            episodesTuner.userAgent = PrefsHelper.buildUserAgent(episodesTuner.context)
                            val episodesHttpUrl = episodesSource!!.toHttpUrlOrNull()!!.newBuilder().build()
                            val episodesRequest = Request.Builder()
                                .url(episodesHttpUrl.toString())
                                .addHeader("Connection", "keep-alive")
                                .addHeader("Accept", "*/*")
                                .addHeader("Accept-Encoding", "identity")
                                .addHeader("User-Agent", episodesTuner.userAgent)
                                .build()

                            // Error handling matches the top-level request: any failure leaves
                            // episodesList null, and this entry then yields no items.
                            val episodesList: List<TunerModels.HDHRRecordingDetails>? = try {
                                episodesTuner.createHttpClient().newCall(episodesRequest).execute().use { response ->
                                    if (response.code == 200) {
                                        val responseBody: String = try {
                                            response.body!!.string()
                                        } catch (e: java.lang.Exception) {
                                            e.printStackTrace()
                                            ""
                                        }
                                        try {
                                            GsonBuilder().setLenient().setPrettyPrinting().create()
                                                .fromJson<List<TunerModels.HDHRRecordingDetails>>(responseBody, RecordingDetailsListTypeToken().type)
                                        } catch (e: java.lang.Exception) {
                                            e.printStackTrace()
                                            null
                                        }
                                    } else {
                                        null
                                    }
                                }
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                                null
                            }

                            if (episodesList != null && episodesList.size > 0) {
                                for (b in episodesList.indices) {
                                    val showId = episodesList.get(b).Title
                                    val episodesURL = episodesList.get(b).EpisodeTitle
                                    val episodesPlayURL = episodesList.get(b).ChannelName
                                    val syncHDHRRecording = RecordingItem()
                                    // The id is the hash of PlayURL, so the same play URL gives
                                    // the same id on every sync. Different URLs can still share a
                                    // hash.
                                    syncHDHRRecording.id = episodesList.get(b).PlayURL.hashCode().toLong()

                                    syncHDHRRecording.channelName = episodesList.get(b).ChannelName

                                    var programStart: Long = 0
                                    var programEnd: Long = 0
                                    var programDuration: Long = 0
                                    // RecordStartTime is taken as seconds and multiplied by 1000
                                    // to get milliseconds. The format-then-parse round trip
                                    // through DATE_FORMAT returns the same whole-second value. A
                                    // ParseException leaves the start at 0; other exceptions are
                                    // not caught here.
                                    try {
                                        val millisInput = episodesList.get(b).RecordStartTime * 1000L
                                        var dateStart: Date = Date(millisInput)
                                        var startTime: String = dateFormat.format(dateStart)
                                        programStart = dateFormat.parse(startTime).getTime()
                                    } catch (e: ParseException) {
                                        e.printStackTrace()
                                    }
                                    try {
                                        val millisInput = episodesList.get(b).RecordEndTime * 1000L
                                        var dateEnd: Date = Date(millisInput)
                                        var endTime: String = dateFormat.format(dateEnd)
                                        programEnd = dateFormat.parse(endTime).getTime()
                                    } catch (e: ParseException) {
                                        e.printStackTrace()
                                    }

                                    // Duration is end minus start, or 0 when end is earlier. For
                                    // example, start 1,000,000 and end 1,600,000 give 600,000 ms.
                                    // A failed start parse leaves start at 0, so the duration then
                                    // equals the end value.
                                    if (programEnd >= programStart) {
                                        programDuration = programEnd - programStart
                                    } else {
                                        programDuration = 0
                                    }

                                    syncHDHRRecording.title = episodesList.get(b).Title

                                    syncHDHRRecording.description = episodesList.get(b).Synopsis
                                    syncHDHRRecording.shortDescription =
                                        episodesList.get(b).Synopsis

                                    syncHDHRRecording.startTimeMillis = programStart
                                    syncHDHRRecording.endTimeMillis = programEnd
                                    syncHDHRRecording.durationMillis = programDuration

                                    // The fixed text HDHR fills inputId and channelId for every
                                    // device item, where items read from the provider hold z.y of
                                    // the genre arrays.
                                    syncHDHRRecording.inputId = "HDHR"
                                    syncHDHRRecording.channelId = "HDHR"

                                    var parser: EpgParser = EpgParser.getInstance()

                                    if (episodesList.get(b) != null) {
                                        // Season and episode numbers are set only when
                                        // EpisodeNumber is non-empty; otherwise they stay null.
                                        // EpgParser derives both numbers from that one field.
                                        if (!TextUtils.isEmpty(episodesList.get(b).EpisodeNumber)) {
                                            syncHDHRRecording.episodeNumber =
                                                EpgParser.parseSeasonNumber(
                                                    episodesList.get(b).EpisodeNumber
                                                ).toString()

                                            syncHDHRRecording.seasonNumber =
                                                EpgParser.parseEpisodeNumber(
                                                    episodesList.get(b).EpisodeNumber
                                                ).toString()
                                        }

                                        if (!TextUtils.isEmpty(episodesList.get(b).EpisodeTitle)) {
                                            syncHDHRRecording.episodeTitle =
                                                episodesList.get(b).EpisodeTitle
                                        }
                                    }

                                    syncHDHRRecording.posterUri = episodesList.get(b).PosterURL
                                    syncHDHRRecording.playUri = episodesList.get(b).PlayURL
                                    syncHDHRRecording.displayTitle =
                                        episodesList.get(b).Title
                                    syncHDHRRecording.imageUri = episodesList.get(b).ImageURL

                                    // seriesId follows the same non-empty EpisodeNumber condition,
                                    // so an item without an episode number also has no seriesId.
                                    if (episodesList.get(b) != null) {
                                        if (!TextUtils.isEmpty(episodesList.get(b).EpisodeNumber)) {
                                            syncHDHRRecording.seriesId =
                                                episodesList.get(b).SeriesID
                                        }
                                    }

                                    // The legacy id and the text service_id are passed to put. A
                                    // MissingParamException is dropped without logging, other
                                    // exceptions are logged, and the item is added either way.
                                    var XS_provider_data = ChannelModelData()
                                    try {
                                        XS_provider_data.put(
                                            legacyServiceId,
                                            "service_id"
                                        )
                                    } catch (e: ChannelModelData.MissingParamException) {
                                    } catch (e: java.lang.Exception) {
                                        e.printStackTrace()
                                    }

                                    // Stored as the bytes of the provider data's string form, the
                                    // same way getRecordedItems stores provider rows.
                                    syncHDHRRecording.internalProviderData =
                                        XS_provider_data.toString().toByteArray()
                                    hdhrRecordings.add(syncHDHRRecording)
                                }
                            }
                        }
                    }
                }
            }
        }

        val recordingsList_IPTV = ArrayList<RecordingItem?>()
        // Reloaded on each sync, replacing the shared iptvServices list.
        iptvServices = IptvServiceLoader(context).loadServices()

        if (iptvServices.size > 0) {
            for (iptv_i in 0 until iptvServices.size) {
                if (iptvServices.get(iptv_i).serviceType == 1007) {
                    // Services of type 1007 named "Deleted" are skipped.
                    if (!iptvServices.get(iptv_i).serviceName.equals("Deleted")) {
                        // Each service has its own try, so a failed login or program load is
                        // logged and the remaining services still run. loginForResult is called
                        // before ProgramLoader builds the programs.
                        try {
                            var jellyfinClient = JellyfinClient(context, iptvServices.get(iptv_i).playlistUrl)
                            jellyfinClient.loginForResult(iptvServices.get(iptv_i).xcUsername, iptvServices.get(iptv_i).xcPassword)

                            var programReader = ProgramLoader(context, jellyfinClient)
                            // The buildPrograms result is cast to ArrayList<RecordingItem?>. A
                            // result of another list class throws and is caught as a failure of
                            // this service.
                            recordingsList_IPTV.addAll(programReader.buildPrograms() as ArrayList<RecordingItem?>)

                        } catch (ex: java.lang.Exception) {
                            ex.printStackTrace()
                        }
                    }
                }
            }
        }

        // Order matters for the map below, where a later item replaces an earlier one with the
        // same playUri. An IPTV item therefore wins over a device item, and a device item wins
        // over a file entry.
        lineupRecordings.addAll(hdhrRecordings)
        lineupRecordings.addAll(recordingsList_IPTV)

        // Each map starts empty, so a collect that throws leaves it empty, as it does for a null
        // element hit by t!!. Provider rows that share a playUri, or have none, keep the first
        // row.
        var mappedLineupRecordings: Map<String?, RecordingItem?> = HashMap()
        var mappedRecordedPrograms: Map<String?, Long> = HashMap()
        var mappedLineupRecordingsImportTasks: Map<String?, RecordingItem?> = HashMap()
        // The lineup map keeps the later item for each playUri (t2), while the two provider maps
        // below keep the earlier one.
        try {
            mappedLineupRecordings = lineupRecordings.stream()
                .collect(
                    Collectors.toMap(
                        Function { t: RecordingItem? -> t!!.playUri },
                        Function { t: RecordingItem? -> t },
                        BinaryOperator { _: RecordingItem?, t2: RecordingItem? -> t2 }))
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        try {
            // Maps each provider row's playUri to its row id. This map decides which lineup items
            // still lack a provider row.
            mappedRecordedPrograms = programsRecorded.stream()
                .collect(
                    Collectors.toMap(
                        Function { t: RecordingItem? -> t!!.playUri },
                        Function { t: RecordingItem? -> t!!.id },
                        BinaryOperator { t1: Long, _: Long -> t1 }))
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        try {
            // Same keys as the previous map, but with the whole row as the value, so provider rows
            // can be written back to recordings.json.
            mappedLineupRecordingsImportTasks = programsRecorded.stream()
                .collect(
                    Collectors.toMap(
                        Function { t: RecordingItem? -> t!!.playUri },
                        Function { t: RecordingItem? -> t },
                        BinaryOperator { t1: RecordingItem?, _: RecordingItem? -> t1 }))
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        mappedLineupRecordings.size
        mappedRecordedPrograms.size

        mappedRecordedPrograms.entries.stream()
            .filter { entry: Map.Entry<String?, Long> ->
                !mappedLineupRecordings.containsKey(entry.key)
            }
            .collect(
                Collectors.toMap(
                    Function { entry: Map.Entry<String?, Long> -> entry.key },
                    Function { entry: Map.Entry<String?, Long> -> entry.value }))
            .size

        // Keeps the provider rows whose playUri also appears in the lineup. This collect has no
        // merge function, but it cannot meet duplicate keys because the keys of the source map are
        // unique.
        val validRecordedPrograms: Map<String?, RecordingItem?> = mappedLineupRecordingsImportTasks.entries.stream()
            .filter { entry: Map.Entry<String?, RecordingItem?> ->
                mappedLineupRecordings.containsKey(entry.key)
            }
            .collect(
                Collectors.toMap(
                    Function { entry: Map.Entry<String?, RecordingItem?> -> entry.key },
                    Function { obj: Map.Entry<String?, RecordingItem?> -> obj.value }))

        validRecordedPrograms.size
        val validRecordedProgramsList = ArrayList<RecordingItem?>(validRecordedPrograms.values)
        // recordings.json is rewritten from provider rows, not from lineup items, and only when at
        // least one row matched.
        if (validRecordedPrograms.size > 0) {
            val recordingsList = ArrayList<RecordingItem?>()
            val mediaStorage = MediaStorageMonitor(context)
            var recordingsDir = mediaStorage.recordingDirectory
            val gson = Gson()
            // When recordingsDir is null, this is a bare relative file name, but every row is then
            // skipped in the loop below and nothing is written.
            val recordingsFile = File(recordingsDir, "recordings.json")
            val jsonLineup = gson.toJson(validRecordedProgramsList)
            recordingsFile.toString()

            // Collect local recordings in the current folder whose data directory exists
            for (x in validRecordedProgramsList.indices) {
                val theRecording = validRecordedProgramsList.get(x)!!
                val XXCalculatedFolderPath = theRecording.folderPath

                recordingsDir.toString()
                if (theRecording.folderPath == null) {
                    continue
                }
                // Rows whose playUri begins with http are skipped before the file-URI check.
                if (theRecording.playUri!!.startsWith("http")) {
                    continue
                }

                if (recordingsDir == null) {
                    continue
                }

                if (theRecording.folderPath != recordingsDir.getPath()) {
                    continue
                }

                var theRecordingUri: String? = theRecording.playUri

                if (theRecordingUri != null) {
                    var possibleUri: Uri? =
                        Uri.parse(theRecordingUri)

                    if (possibleUri != null) {
                        if (possibleUri!!.getPath() != null) {
                            if ("file".equals(possibleUri!!.getScheme())) {
                                var fileCheck = File(possibleUri!!.getPath()!!)
                                fileCheck.getPath()
                                fileCheck.isDirectory()
                                var fileExists = fileCheck.isDirectory()

                                if (fileExists) {
                                    recordingsList.add(theRecording)
                                }
                            }
                        }

                    }
                }
            }

            // An empty result leaves the existing file unchanged, so this step never empties
            // recordings.json.
            if (recordingsList.size > 0) {
                try {
                    // Overwrites the file, so entries that loadRecordingsFile kept but that have
                    // no matching provider row drop out of it here.
                    val fileWriter = FileWriter(recordingsFile.toString())
                    gson.toJson(recordingsList, fileWriter)
                    fileWriter.flush()
                    fileWriter.close()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Recordings known from the lineup but missing from the recorded programs
        val mappedCDTFInsertsUnfiltered: Map<String?, RecordingItem?> =
            mappedLineupRecordings.entries.stream()
                .filter { entry: Map.Entry<String?, RecordingItem?> ->
                    !mappedRecordedPrograms.containsKey(entry.key)
                }
                .collect(
                    Collectors.toMap(
                        Function { entry: Map.Entry<String?, RecordingItem?> -> entry.key },
                        Function { entry: Map.Entry<String?, RecordingItem?> -> entry.value }))

        mappedCDTFInsertsUnfiltered.size

        // Each lineup item with no provider row is mapped through RecordMapper. All mapped results
        // are collected first, and then each one is handed to RecordingInserter in turn. For
        // example, lineup playUris A, B and C with provider playUri B send A and C through.
        if (mappedCDTFInsertsUnfiltered.size > 0) {
            val tasks = mappedCDTFInsertsUnfiltered.values.stream()
                .map(RecordMapper(context))
                .collect(Collectors.toList())
            tasks
                .forEach(RecordingInserter(context))
        }
    }


    /**
     * Reads every recorded-program row as a ProgramInfo, using the same projection and no
     * selection as getRecordedItems. Any failure, including a null cursor reaching cursor!!, is
     * swallowed and the rows read so far are returned. A failed query therefore gives an empty
     * list, not null.
     */
    fun queryPrograms(context: Context): java.util.ArrayList<ProgramInfo> {
        var PROJECTION = arrayOf(
            "_id",
            "input_id",
            "channel_id",
            "end_time_utc_millis",
            "episode_display_number",
            "episode_title",
            "long_description",
            "broadcast_genre",
            "canonical_genre",
            "poster_art_uri",
            "recording_data_uri",
            "recording_duration_millis",
            "recording_expire_time_utc_millis",
            "season_display_number",
            "season_title",
            "short_description",
            "start_time_utc_millis",
            "thumbnail_uri",
            "title",
            "internal_provider_data")

        var theItems = ArrayList<ProgramInfo>()

        try {
            context.applicationContext.contentResolver.query(ChannelUriHelper.RecordedPrograms.CONTENT_URI, PROJECTION, null, null, null)
                .use { cursor ->
                    while (cursor!!.moveToNext()) {
                        theItems.add(ProgramInfo.fromCursor(cursor))
                    }
                }
        } catch (e: java.lang.Exception) {
        }

        return theItems
    }

    /**
     * Keeps the List<RecordingItem> element type for reading recordings.json with Gson.
     */
    class RecordingListType : TypeToken<List<RecordingItem?>>()

    class RecordingItem() {
        /**
         * The provider row id for items read from the provider; for device items, the hash of
         * PlayURL.
         */
        @JvmField var id: Long = 0

        @JvmField var channelName: String? = null
        @JvmField var title: String? = null
        @JvmField var description: String? = null
        @JvmField var shortDescription: String? = null
        @JvmField var posterUri: String? = null

        @JvmField var inputId: String? = null
        @JvmField var channelId: String? = null

        /**
         * The key that matches items across sources in syncRecordings. For local recordings, it is
         * a file URI naming the recording's directory.
         */
        @JvmField var playUri: String? = null

        /**
         * The parent directory of a file-scheme playUri. An entry survives the recordings.json
         * checks only when this equals the recordings directory path.
         */
        @JvmField var folderPath: String? = null
        @JvmField var imageUri: String? = null

        /**
         * UTC milliseconds. For device items, durationMillis is end minus start, or 0 when end
         * comes before start.
         */
        @JvmField var startTimeMillis: Long = 0
        @JvmField var endTimeMillis: Long = 0
        @JvmField var durationMillis: Long = 0

        @JvmField var seriesId: String? = null

        @JvmField var episodeNumber: String? = null
        @JvmField var episodeTitle: String? = null

        @JvmField var seasonNumber: String? = null
        @JvmField var displayTitle: String? = null

        /**
         * Bytes of the provider data's string form. The delete passes in syncRecordings read
         * service_id from ProgramInfo, not from this field.
         */
        @JvmField var internalProviderData: ByteArray? = null
    }
}
