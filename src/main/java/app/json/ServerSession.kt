package app.json

import android.content.Context
import android.net.Uri
import android.os.StrictMode
import android.os.SystemClock
import android.text.TextUtils
import com.solrorio.tuner.model.IptvService
import com.solrorio.tuner.model.TunerModels.Category
import com.solrorio.tuner.model.TunerModels.Channels
import com.solrorio.tuner.model.TunerModels.Epg
import com.solrorio.tuner.model.TunerModels.Genre
import com.solrorio.tuner.model.TunerModels.Profile
import com.solrorio.tuner.model.TunerModels.Stream
import com.solrorio.tuner.model.TunerModels.SvrResponse
import com.solrorio.tuner.model.TunerModels.Token
import com.solrorio.tuner.model.TunerModels.VodList
import com.solrorio.tuner.util.CacheManager
import com.solrorio.tuner.util.TokenCodec
import com.solrorio.tuner.util.PlaylistCache
import com.solrorio.tuner.util.IptvServiceLoader
import com.solrorio.tuner.util.TunerUtils
import com.solrorio.tv.R
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import network.HttpClientFactory
import okhttp3.Cache
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.StringTokenizer
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Holds the state of one portal session, which presents itself as a MAG250 set-top box. All
 * requests go to baseUrl + endpointPath and block the calling thread. Most list calls try the
 * cache, then the network, then the cache again.
 */
class PortalClient {
    @JvmField var serverAddress: String? = null
    @JvmField var baseUrl: String? = null
    @JvmField var portalUrl: String? = null
    @JvmField var endpointPath: String? = null
    @JvmField var macAddress: String? = null
    @JvmField var serialNumber: String? = null
    @JvmField var deviceId: String? = null
    @JvmField var timezone: String? = null
    @JvmField var token: String? = null
    var randomKey: String? = null
    @JvmField var login: String? = null
    @JvmField var password: String? = null
    @JvmField var cacheDirectory: String? = null
    var context: Context? = null
    /**
     * -1 means no watchdog request has completed yet; timeSinceLastRequest relies on that value.
     */
    var lastRequestTime = -1L
    val fileUtils: PlaylistCache = PlaylistCache.getInstance()
    @JvmField val cacheHelper: CacheManager = CacheManager.getInstance()
    val cookieInterceptor = NoCacheInterceptor()
    val headerInterceptor = PassThroughInterceptor()

    fun setServer(url: String?, mac: String?) {
        var url = url
        url = url!!.replace(Regex("index.html"), "")
        serverAddress = url
        if (!serverAddress!!.startsWith("http://") && !serverAddress!!.startsWith("https://")) {
            serverAddress = "http://$serverAddress"
        }
        if (!serverAddress!!.endsWith("/")) {
            serverAddress += "/"
        }
        if (!serverAddress!!.endsWith("/c/")) {
            serverAddress += "/c/"
        }
        // Upper-cased with the default locale, so later comparisons against stored MACs lowercase
        // both sides.
        macAddress = mac!!.uppercase(Locale.getDefault())
    }

    /**
     * Returns either an "APIERROR..." string or the key baseUrl + endpointPath + "|" + MAC.
     * Callers treat any result starting with "APIERROR" as failure, so every error path must keep
     * that prefix.
     */
    fun login(context: Context): String {
        // Every request here is a blocking execute(), so network work on the calling thread, the
        // main thread included, must be allowed.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        this.context = context
        if (serverAddress == null) {
            return "APIERROR:Invalid Server Address (E0001)"
        } else if (macAddress == null) {
            return "APIERROR:Invalid MAC Address (E0002)"
        } else {
            // SHA-1 hash of the MAC address; the result is not used further
            var digest: MessageDigest?
            try {
                digest = MessageDigest.getInstance("SHA-1")
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
                digest = null
            }
            var macBytes: ByteArray?
            try {
                macBytes = digest!!.digest(macAddress!!.toByteArray(charset("UTF-8")))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                macBytes = null
            }
            val hexBuilder = StringBuilder()
            for (value in macBytes!!) {
                hexBuilder.append(String.format("%02X", value))
            }
            var hash = hexBuilder.toString()
            try {
                val hashBytes = MessageDigest.getInstance("SHA1").digest(hash.toByteArray())
                val buffer = StringBuffer(hashBytes.size * 2)
                for (i in hashBytes.indices) {
                    buffer.append("0123456789ABCDEF"[(hashBytes[i].toInt() shr 4) and 0xf])
                    buffer.append("0123456789ABCDEF"[hashBytes[i].toInt() and 0xf])
                }
                // SHA-1 gives 20 bytes, which is 40 hex characters. The loop adds characters for i
                // = 20..63, 44 more, so the buffer holds 84 and substring(0, 64) keeps 64.
                if (buffer.length < 64) {
                    for (i in hashBytes.size until 64) {
                        buffer.append("0123456789ABCDEF"[i % 16])
                    }
                }
                hash = buffer.toString()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }
            hash.substring(0, 64)
            // Cache entries live under the shared cache path in "tempdata/mac/" and are keyed by
            // full request URL, so each portal and endpoint gets its own entries.
            cacheDirectory = PlaylistCache.getCachePath(context) + "/tempdata/mac/"
            // Clears the static EPG parts, so getEpgUrl returns null until something sets them
            // again.
            xcodesEpgBaseUrl = null
            xcodesEpgUrlPart = null
            portalUrl = serverAddress
            try {
                val oUrl = URL(portalUrl)
                oUrl.protocol
                var protocol = "http://"
                if (oUrl.protocol != null && oUrl.protocol == "https") {
                    protocol = "https://"
                }
                baseUrl =
                    protocol + oUrl.host + (if (oUrl.port != -1) ":" + oUrl.port else "") + "/"
            } catch (e2: MalformedURLException) {
                e2.printStackTrace()
            }
            // try the known portal endpoints one after another
            endpointPath = "server/load.php"
            if (serverAddress!!.lowercase(Locale.getDefault())
                    .contains("stalker_portal")
            ) {
                endpointPath = "stalker_portal/server/load.php"
                // While endpointRetried is set, the first failed probe clears it and gives up with
                // "APIERRORx01:API" instead of trying the next path.
                if (!getInstance().isServerReachable(baseUrl + endpointPath)) {
                    if (endpointRetried) {
                        endpointRetried = false
                        return "APIERRORx01:API"
                    }
                    endpointPath = "stalker_portal/portal.php"
                    if (!getInstance().isServerReachable(baseUrl + endpointPath)) {
                        if (endpointRetried) {
                            endpointRetried = false
                            return "APIERRORx01:API"
                        }
                        endpointPath = "server/load.php"
                        if (!getInstance().isServerReachable(baseUrl + endpointPath)) {
                            if (endpointRetried) {
                                endpointRetried = false
                                return "APIERRORx01:API"
                            }
                            endpointPath = "portal.php"
                            if (!getInstance().isServerReachable(baseUrl + endpointPath)) {
                                if (endpointRetried) {
                                    endpointRetried = false
                                    return "APIERRORx01:API"
                                }
                                endpointPath = "c/portal.php"
                                if (!getInstance().isServerReachable(baseUrl + endpointPath)) {
                                    // Code 101 marks failure in the stalker_portal-first order,
                                    // and 102 in the other order.
                                    return "APIERROR101:API Endpoint not found. Enter a valid Portal URL and try again."
                                }
                            }
                        }
                    }
                }
            } else {
                // With the flag set, this order gives up before any probe is sent.
                if (endpointRetried) {
                    endpointRetried = false
                    return "APIERRORx01:API"
                }
                if (!getInstance().isServerReachable(baseUrl + endpointPath)) {
                    if (endpointRetried) {
                        endpointRetried = false
                        return "APIERRORx01:API"
                    }
                    endpointPath = "portal.php"
                    if (!getInstance().isServerReachable(baseUrl + endpointPath)) {
                        if (endpointRetried) {
                            endpointRetried = false
                            return "APIERRORx01:API"
                        }
                        endpointPath = "stalker_portal/server/load.php"
                        if (!getInstance().isServerReachable(baseUrl + endpointPath)) {
                            if (endpointRetried) {
                                endpointRetried = false
                                return "APIERRORx01:API"
                            }
                            endpointPath = "stalker_portal/portal.php"
                            if (!getInstance().isServerReachable(baseUrl + endpointPath)) {
                                if (endpointRetried) {
                                    endpointRetried = false
                                    return "APIERRORx01:API"
                                }
                                endpointPath = "c/portal.php"
                                if (!getInstance().isServerReachable(baseUrl + endpointPath)) {
                                    return "APIERROR102:API Endpoint not found. Enter a valid Portal URL and try again."
                                }
                            }
                        }
                    }
                }
            }
            String.format(
                " Server: %s \n Portal: %s \n BaseUrl %s \n mEndpoint %s",
                serverAddress,
                portalUrl,
                baseUrl,
                endpointPath
            )
            // A new cookie set is made on every login, so cookies from an earlier portal are not
            // sent. The probes above still ran with clients built on the previous set.
            requestHeaders = LinkedHashSet()

            //cookies
            //fields for MAG simulation
            requestHeaders!!.add("timezone=$timezone")
            requestHeaders!!.add("stb_lang=en")
            try {
                requestHeaders!!.add("mac=$macAddress")
            } catch (e: Exception) {
            }
            //complete de handshake
            val _response = getInstance().handshake()
            // A null or empty token from the handshake ends the login as "Authorization Failed".
            if (_response != null && !TextUtils.isEmpty(_response)) {
                //do login
                if (login != null && password != null && !TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
                    val session = getInstance()
                    val authLogin = login
                    val authPassword = password
                    val authBuilder = "${session.baseUrl}${session.endpointPath}".toHttpUrl().newBuilder()
                    authBuilder.addQueryParameter("type", "stb")
                    authBuilder.addQueryParameter("action", "do_auth")
                    if (session.deviceId != null) authBuilder.addQueryParameter("device_id", session.deviceId)
                    authBuilder.addQueryParameter("login", authLogin)
                    authBuilder.addQueryParameter("password", authPassword)
                    authBuilder.addQueryParameter("JsHttpRequest", "1-xml")
                    val authRequest = Request.Builder()
                        .url(authBuilder.build())
                        .build()
                    try {
                        session.buildHttpClient().newCall(authRequest).execute().use { response ->
                            if (response.code == 200) {
                                try {
                                    response.body?.string()
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                //get profile
                val session = getInstance()
                var serialNumber: String? = session.serialNumber
                if (serialNumber == null) serialNumber = ""
                // Built by string concatenation, for example {"mac":"<MAC>","sn":""} when there is
                // no serial number.
                val metrics = "{\"mac\":\"" + session.macAddress + "\",\"sn\":\"" + serialNumber + "\"}"
                var hBuilder = "${session.baseUrl}${session.endpointPath}".toHttpUrl().newBuilder()
                hBuilder.addQueryParameter("type", "stb")
                hBuilder.addQueryParameter("action", "get_profile")
                hBuilder.addQueryParameter("sn", serialNumber)
                if (session.deviceId != null) hBuilder.addQueryParameter("device_id", session.deviceId)
                hBuilder.addQueryParameter("metrics", metrics)
                hBuilder.addQueryParameter("auth_second_step", "1")
                hBuilder.addQueryParameter("hw_version_2", "d6b3eba9bdc7fb3858d07cdcaa7a27ed8b10ecc6")
                hBuilder.addQueryParameter("JsHttpRequest", "1-xml")
                var request = Request.Builder()
                    .url(hBuilder.build())
                    .build()
                // Stays -1 on a non-200 reply, an unreadable body, or a missing js object, which
                // gives "Login Failed (-1)".
                var errorCode = -1
                try {
                    session.buildHttpClient().newCall(request).execute().use { response ->
                        var body = ""
                        try {
                            val rBody = response.body
                            if (rBody != null) {
                                body = rBody.string()
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                        if (response.code == 200) {
                            val gson = GsonBuilder()
                            gson.setLenient()
                            gson.serializeNulls()
                            val response2: SvrResponse<Profile>? = gson.create()
                                .fromJson(body, object : TypeToken<SvrResponse<Profile>>() {}.type)
                            if (response2 != null) {
                                val o: Any? = response2.js
                                if (o != null) {
                                    val profile: Profile = o as Profile
                                    errorCode = profile.status
                                    if (!TextUtils.isEmpty(profile.default_timezone)) {
                                        try {
                                            getInstance().timezone = profile.default_timezone
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                    if (!TextUtils.isEmpty(profile.msg)) {
                                        // Trimming drops spaces and control characters at both
                                        // ends. These statics keep the last text until a later
                                        // reply overwrites it.
                                        LAST_SERVER_MESSAGE = profile.msg!!.trim { it <= ' ' }
                                    }
                                    if (!TextUtils.isEmpty(profile.block_msg)) {
                                        LAST_BLOCK_MESSAGE = profile.block_msg!!.trim { it <= ' ' }
                                    }
                                    // A profile without an id, or with id "0", is treated like
                                    // status 20, so the second profile step runs.
                                    if (TextUtils.isEmpty(profile.id) || profile.id == "0") {
                                        errorCode = 20
                                    }
                                }
                            }
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                if (errorCode < 0) {
                    return "APIERROR:Login Failed ($errorCode)"
                }
                // status 20 needs a second profile request with the full STB description
                if (errorCode == 20) {
                    val fd = getInstance()
                    var serial = fd.serialNumber
                    if (serial == null) serial = ""
                    val random = fd.randomKey ?: ""
                    // Same concatenated JSON as above, with the fixed model and type added and the
                    // handshake random key, or an empty string when there is none.
                    val metrics1 = "{\"mac\":\"" + fd.macAddress + "\",\"sn\":\"" + serial + "\",\"model\":\"" + "MAG250" + "\",\"type\":\"" + "STB" + "\",\"uid\":\"\",\"random\":\"" + random + "\"}"
                    hBuilder = "${fd.baseUrl}${fd.endpointPath}".toHttpUrl().newBuilder()
                    hBuilder.addQueryParameter("type", "stb")
                    hBuilder.addQueryParameter("action", "get_profile")
                    if (fd.randomKey != null) hBuilder.addQueryParameter("random", fd.randomKey)
                    hBuilder.addQueryParameter("hd", "1")
                    hBuilder.addQueryParameter(
                        "ver",
                        "ImageDescription: 0.2.16-250; ImageDate: 18 Mar 2013 19:56:53 GMT+0200; PORTAL version: 4.9.9; API Version: JS API version: 328; STB API version: 134; Player Engine version: 0x566"
                    )
                    hBuilder.addQueryParameter("num_banks", "2")
                    hBuilder.addQueryParameter("sn", serial)
                    hBuilder.addQueryParameter("stb_type", "MAG250")
                    hBuilder.addQueryParameter("client_type", "STB")
                    hBuilder.addQueryParameter("image_version", "0.2.18-r14-pub-250")
                    hBuilder.addQueryParameter("video_out", "hdmi")
                    if (fd.deviceId != null) hBuilder.addQueryParameter("device_id", fd.deviceId)
                    hBuilder.addQueryParameter("metrics", metrics1)
                    hBuilder.addQueryParameter("auth_second_step", "0")
                    hBuilder.addQueryParameter("hw_version", "1.7-BD-00")
                    hBuilder.addQueryParameter("not_valid_token", "0")
                    hBuilder.addQueryParameter("JsHttpRequest", "1-xml")
                    request = Request.Builder()
                        .url(hBuilder.build())
                        .build()
                    errorCode = -1
                    try {
                        fd.buildHttpClient().newCall(request).execute().use { response ->
                            var body = ""
                            try {
                                val rBody = response.body
                                if (rBody != null) {
                                    body = rBody.string()
                                }
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                            if (response.code == 200) {
                                val gson = GsonBuilder()
                                gson.setLenient()
                                gson.serializeNulls()
                                val response2: SvrResponse<Profile>? = gson.create()
                                    .fromJson(body, object : TypeToken<SvrResponse<Profile>>() {}.type)
                                if (response2 != null && response2.js != null) {
                                    val profile: Profile = response2.js as Profile
                                    errorCode = profile.status
                                    if (!TextUtils.isEmpty(profile.default_timezone)) {
                                        try {
                                            getInstance().timezone = profile.default_timezone
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                    if (!TextUtils.isEmpty(profile.locale)) {
                                        getInstance()
                                    }
                                    if (!TextUtils.isEmpty(profile.msg)) {
                                        LAST_SERVER_MESSAGE = profile.msg!!.trim { it <= ' ' }
                                    }
                                    if (!TextUtils.isEmpty(profile.block_msg)) {
                                        LAST_BLOCK_MESSAGE = profile.block_msg!!.trim { it <= ' ' }
                                    }
                                }
                            } else {
                                errorCode = -1
                            }
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                    if (errorCode != 0) {
                        return "APIERROR:Login Failed ($errorCode) $LAST_SERVER_MESSAGE : $LAST_BLOCK_MESSAGE"
                    }
                }
                // Fetching watchdog events here sets lastRequestTime; the event text itself is
                // dropped.
                getInstance().watchdogEvents
                String.format("%02x", (baseUrl + endpointPath + "|" + macAddress).hashCode())
                return baseUrl + endpointPath + "|" + macAddress
            } else {
                return "APIERROR:Authorization Failed"
            }
        }
    }

    /**
     * Returns the new token on HTTP 200, and "" after clearing the token on any other code. When
     * an exception is caught, such as an unreadable reply, it returns whatever token was held
     * before, possibly null.
     */
    fun handshake(): String? {
        val sb = StringBuilder()
        sb.append(baseUrl)
        sb.append(endpointPath)
        val hBuilder = sb.toString().toHttpUrl().newBuilder()
        hBuilder.addQueryParameter("type", "stb")
        hBuilder.addQueryParameter("action", "handshake")
        val request = Request.Builder()
            .url(hBuilder.build())
            .build()
        try {
            buildHttpClient().newCall(request).execute().use { response ->
                var body = ""
                if (response.code == 200) {
                    try {
                        val rBody = response.body
                        if (rBody != null) {
                            body = rBody.string()
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                    // an empty js array from the portal counts as a failed handshake
                    if (body.contains("{\"js\":[]")) {
                        token = ""
                        return ""
                    }
                    val gson = GsonBuilder()
                    gson.setLenient()
                    gson.serializeNulls()
                    val parser = gson.create()
                    val gsonResponse: SvrResponse<Token>? = try {
                        parser.fromJson(body, object : TypeToken<SvrResponse<Token>>() {}.type)
                    } catch (ex: JsonSyntaxException) {
                        // A reply cut short before its closing brace is tried once more with "}"
                        // appended.
                        parser.fromJson(body + "}", object : TypeToken<SvrResponse<Token>>() {}.type)
                    }
                    // A body that parses to nothing makes this throw; the outer catch then returns
                    // the previous token.
                    val js: Token = gsonResponse!!.js as Token
                    token = js.token
                    randomKey = js.random
                    return token
                } else {
                    request.headers["Authorization"]
                    token = ""
                    return ""
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return token
    }

    fun setLastId(id: String) {
        val hBuilder = "$baseUrl$endpointPath".toHttpUrl().newBuilder()
        hBuilder.addQueryParameter("type", "itv")
        hBuilder.addQueryParameter("action", "set_last_id")
        hBuilder.addQueryParameter("id", id)
        hBuilder.addQueryParameter("JsHttpRequest", "1-xml")
        val request = Request.Builder()
            .url(hBuilder.build())
            .build()
        try {
            buildHttpClient().newCall(request).execute().use { response ->
                if (response.code == 200) {
                    try {
                        response.body?.string()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Removes backslashes so JSON-escaped commands like "http:\/\/..." reach the portal as plain
     * URLs.
     */
    fun createLink(link: String?): String? {
        var link = link
        var body = ""
        link = link!!.replace("\\", "")
        val hBuilder = "$baseUrl$endpointPath".toHttpUrl().newBuilder()
        hBuilder.addQueryParameter("type", "itv")
        hBuilder.addQueryParameter("action", "create_link")
        hBuilder.addQueryParameter("cmd", link)
        hBuilder.addQueryParameter("forced_storage", "undefined")
        hBuilder.addQueryParameter("disable_ad", "0")
        hBuilder.addQueryParameter("download", "0")
        hBuilder.addQueryParameter("force_ch_link_check", "0")
        hBuilder.addQueryParameter("JsHttpRequest", "1-xml")
        val request = Request.Builder()
            .url(hBuilder.build())
            .build()
        try {
            buildHttpClient().newCall(request).execute().use { response ->
                try {
                    val rBody = response.body
                    if (rBody != null) {
                        body = rBody.string()
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                if (response.code == 200) {
                    val gson = GsonBuilder()
                    gson.setLenient()
                    gson.serializeNulls()
                    val response2: SvrResponse<Stream> =
                        gson.create().fromJson<SvrResponse<Stream>>(
                            body,
                            object : TypeToken<SvrResponse<Stream>>() {}.type
                        ) ?: return null
                    val js1: Stream = response2.js as Stream
                    // A successful link also sends set_last_id with the stream id, an extra
                    // blocking request.
                    if (js1.id != null) getInstance().setLastId(js1.id!!)
                    // An error counts only when it is non-empty and does not contain "null" in any
                    // case, so portals that report the text "null" are treated as success.
                    if (js1.error != null && !js1.error!!.lowercase(Locale.getDefault())
                            .contains("null") && !TextUtils.isEmpty(js1.error)
                    ) {
                        return null
                    }
                    val comp = js1.cmd!!.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
                    return comp[comp.size - 1]
                } else {
                    response.body!!.close()
                    return null
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    /**
     * Returns the playable URL, null on a portal error or a non-200 reply, and the given cmd
     * unchanged when the body parses to nothing.
     */
    fun createVodLink(cmd: String): String? {
        val hBuilder = "$baseUrl$endpointPath".toHttpUrl().newBuilder()
        hBuilder.addQueryParameter("type", "vod")
        hBuilder.addQueryParameter("action", "create_link")
        hBuilder.addQueryParameter("cmd", cmd)
        var body = ""
        hBuilder.addQueryParameter("series", "")
        hBuilder.addQueryParameter("forced_storage", "")
        hBuilder.addQueryParameter("force_ch_link_check", "0")
        hBuilder.addQueryParameter("disable_ad", "0")
        hBuilder.addQueryParameter("download", "0")
        hBuilder.addQueryParameter("JsHttpRequest", "1-xml")
        val request = Request.Builder()
            .url(hBuilder.build())
            .build()
        try {
            buildHttpClient().newCall(request).execute().use { response ->
                if (response.code == 200) {
                    try {
                        val rBody = response.body
                        if (rBody != null) {
                            body = rBody.string()
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                    val gson = GsonBuilder()
                    gson.setLenient()
                    gson.serializeNulls()
                    val response2: SvrResponse<Stream> =
                        gson.create().fromJson<SvrResponse<Stream>>(
                            body,
                            object : TypeToken<SvrResponse<Stream>>() {}.type
                        ) ?: return cmd
                    val js1: Stream = response2.js as Stream
                    if (js1.error != null && !js1.error!!.lowercase(Locale.getDefault())
                            .contains("null") && !TextUtils.isEmpty(js1.error)
                    ) {
                        return null
                    }
                    val comp = js1.cmd!!.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
                    return comp[comp.size - 1]
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    /**
     * Same flow as createLink for type tv_archive, but without the backslash stripping and without
     * set_last_id.
     */
    fun createArchiveLink(cmd: String?): String? {
        val hBuilder = "$baseUrl$endpointPath".toHttpUrl().newBuilder()
        hBuilder.addQueryParameter("type", "tv_archive")
        hBuilder.addQueryParameter("action", "create_link")
        hBuilder.addQueryParameter("cmd", cmd)
        hBuilder.addQueryParameter("forced_storage", "undefined")
        hBuilder.addQueryParameter("disable_ad", "0")
        hBuilder.addQueryParameter("download", "0")
        hBuilder.addQueryParameter("JsHttpRequest", "1-xml")
        val request = Request.Builder()
            .url(hBuilder.build())
            .build()
        String.format("Sending request %s \n %s", request.url, request.headers)
        try {
            buildHttpClient().newCall(request).execute().use { response ->
                val code = response.code
                String.format("Received response for %s \n %s", response.request.url, code)
                if (code != 200) return null
                var responseString: String
                try {
                    val rBody = response.body
                    responseString = if (rBody != null) rBody.string() else ""
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    responseString = ""
                }
                val gson = GsonBuilder()
                gson.setLenient()
                gson.serializeNulls()
                val response2: SvrResponse<Stream> = gson.create().fromJson<SvrResponse<Stream>>(
                    responseString,
                    object : TypeToken<SvrResponse<Stream>>() {}.type
                ) ?: return null
                val js1: Stream = response2.js as Stream
                if (js1.error != null && !js1.error!!.lowercase(Locale.getDefault())
                        .contains("null") && !TextUtils.isEmpty(js1.error)
                ) {
                    return null
                }
                val comp = js1.cmd!!.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
                return comp[comp.size - 1]
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    /**
     * Returns the raw get_all_channels JSON, first from the cache read with false, then from the
     * network, then from the cache read with true. It may return "" or a short string when all
     * three fail.
     */
    fun getAllChannelsJson(): String? {
        var json = ""
        val hBuilder = "$baseUrl$endpointPath".toHttpUrl().newBuilder()
        hBuilder.addQueryParameter("type", "itv")
        hBuilder.addQueryParameter("action", "get_all_channels")
        hBuilder.addQueryParameter("JsHttpRequest", "1-xml")
        val request = Request.Builder()
            .url(hBuilder.build())
            .build()
        val purl = request.url.toString()
        // Same URL and so the same cache entry as getChannels, which reads it as a string instead.
        val object1: JSONObject? = CacheManager.readCacheObject(cacheDirectory, purl, false)
        if (object1 != null) {
            val length = try {
                json = object1.toString()
                json.length
            } catch (ex: Exception) {
                ex.printStackTrace()
                return null
            }
            // A cached body of 30 characters or fewer skips the network and goes straight to the
            // second cache read.
            if (length > 30) return json
        } else {
            try {
                buildHttpClient().newCall(request).execute().use { response ->
                    val code = response.code
                    if (code == 200) {
                        try {
                            val rBody = response.body
                            if (rBody != null) {
                                json = rBody.string()
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                        // Bodies of 30 characters or fewer are neither cached nor returned, and
                        // the code falls back to the cache.
                        if (json.length > 30) {
                            cacheHelper.writeCacheAsync(10080, cacheDirectory, purl, json)
                            return json
                        }
                    } else if (code > 0 && code.toString().startsWith("5")) {
                        // server errors fall back to the cache
                        return@use
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        val object2: JSONObject? = CacheManager.readCacheObject(cacheDirectory, purl, true)
        if (object2 != null) {
            val length = try {
                json = object2.toString()
                json.length
            } catch (ex: Exception) {
                ex.printStackTrace()
                return null
            }
            if (length > 30) return json
        }
        return json
    }

    fun watchdogEventsRequest(): Request {
        val hBuilder = "$baseUrl$endpointPath".toHttpUrl().newBuilder()
        hBuilder.addQueryParameter("type", "watchdog")
        hBuilder.addQueryParameter("action", "get_events")
        hBuilder.addQueryParameter("init", "0")
        hBuilder.addQueryParameter("cur_play_type", "1")
        hBuilder.addQueryParameter("event_active_id", "0")
        hBuilder.addQueryParameter("JsHttpRequest", "1-xml")
        return Request.Builder()
            .url(hBuilder.build())
            .build()
    }

    val watchdogEvents: String?
        get() {
            val request = watchdogEventsRequest()
            var events: String? = null
            try {
                buildHttpClient().newCall(request).execute().use { response ->
                    lastRequestTime = SystemClock.elapsedRealtime()
                    try {
                        val rBody = response.body
                        events = if (rBody != null) rBody.string() else ""
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        events = null
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                return ""
            }
            return events
        }

    /**
     * Looks up the guide for the period in hours, first in the cache read with false, then on the
     * network, then in the cache read with true. A cached entry that fails to parse skips the
     * network.
     */
    fun getEpg(period: String?): SvrResponse<Epg>? {
        val hBuilder = "$baseUrl$endpointPath".toHttpUrl().newBuilder()
        hBuilder.addQueryParameter("type", "itv")
        hBuilder.addQueryParameter("action", "get_epg_info")
        hBuilder.addQueryParameter("period", period)
        hBuilder.addQueryParameter("JsHttpRequest", "1-xml")
        val request = Request.Builder()
            .url(hBuilder.build())
            .build()
        val purl = request.url.toString()
        var object1: Any? = CacheManager.readCacheString(
            cacheDirectory,
            purl,
            false
        )
        if (object1 != null) {
            val gson = GsonBuilder()
            gson.setLenient()
            gson.serializeNulls()
            try {
                val response: SvrResponse<Epg>? = gson.create().fromJson(
                    object1.toString(),
                    object : TypeToken<SvrResponse<Epg>>() {}.type
                )
                if (response != null) {
                    if (response.js != null) return response
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } else {
            try {
                buildHttpClient().newCall(request).execute().use { response ->
                    if (response.code == 200) {
                        var responseString = ""
                        try {
                            val rBody = response.body
                            if (rBody != null) {
                                responseString = rBody.string()
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                        // Replies under 100 characters are not a usable guide. Period 96 falls
                        // back to 72, and 72 to 24, through the shared instance. Any other period
                        // goes to the second cache read.
                        if (responseString.length < 100) {
                            // too short to be a guide, try a shorter period
                            if (period == "96") {
                                return getInstance().getEpg("72")
                            } else if (period == "72") {
                                return getInstance().getEpg("24")
                            }
                        } else {
                            val gson = GsonBuilder()
                            gson.setLenient()
                            gson.serializeNulls()
                            val response2: SvrResponse<Epg>? = try {
                                gson.create().fromJson(
                                    responseString,
                                    object : TypeToken<SvrResponse<Epg>>() {}.type
                                )
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                                null
                            }
                            if (response2 != null) {
                                val epg: Epg? = response2.js
                                // Only a guide with at least one entry is cached and returned; an
                                // empty one falls through to the second cache read.
                                if (epg != null && epg.data.size > 0) {
                                    cacheHelper.writeCacheAsync(1440, cacheDirectory, purl, responseString)
                                    return response2
                                }
                            }
                        }
                    } else {
                        // A non-200 reply steps down the period the same way as a short one.
                        if (period == "96") {
                            return getInstance().getEpg("72")
                        } else if (period == "72") {
                            return getInstance().getEpg("24")
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        object1 = CacheManager.readCacheString(cacheDirectory, purl, true)
        if (object1 != null) {
            val gson = GsonBuilder()
            gson.setLenient()
            gson.serializeNulls()
            try {
                val response: SvrResponse<Epg>? = gson.create().fromJson(
                    object1.toString(),
                    object : TypeToken<SvrResponse<Epg>>() {}.type
                )
                if (response != null && response.js != null) {
                    return response
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return null
    }

    /**
     * Cached genre lists need at least two entries to be returned, while a fresh one needs only
     * one. A one-entry list is cached but later rejected on both cache reads, which gives null.
     */
    fun getGenres(): ArrayList<Genre>? {
        val hbUrl = "$baseUrl$endpointPath".toHttpUrl().newBuilder()
        hbUrl.addQueryParameter("type", "itv")
        hbUrl.addQueryParameter("action", "get_genres")
        hbUrl.addQueryParameter("JsHttpRequest", "1-xml")
        val request = Request.Builder()
            .url(hbUrl.build())
            .build()
        val purl = request.url.toString()
        var object1: Any? = CacheManager.readCacheObject(
            cacheDirectory,
            purl,
            false
        )
        if (object1 != null) {
            val gson = GsonBuilder()
            gson.enableComplexMapKeySerialization()
            gson.disableHtmlEscaping()
            gson.setLenient()
            gson.serializeNulls()
            val parser = gson.create()
            try {
                val response: SvrResponse<ArrayList<Genre>>? = parser.fromJson(
                    object1.toString(),
                    object : TypeToken<SvrResponse<ArrayList<Genre>>>() {}.type
                )
                // A null js fails the cast inside the try and is handled like a parse failure.
                if (response != null && (response.js as ArrayList<*>).size > 1) {
                    return response.js
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } else {
            try {
                buildHttpClient().newCall(request).execute().use { response ->
                    if (response.code == 200) {
                        var body: String
                        try {
                            val rBody = response.body
                            body = if (rBody != null) rBody.string() else ""
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            body = ""
                        }
                        // A body whose last character is not '}' gets one added, which repairs a
                        // reply cut off before its closing brace.
                        if (body.isNotEmpty() && body.substring(body.length - 1) != "}") {
                            body += "}"
                        }
                        val gsonResponse: SvrResponse<ArrayList<Genre>>? = try {
                            val gson = GsonBuilder()
                            gson.enableComplexMapKeySerialization()
                            gson.disableHtmlEscaping()
                            gson.setLenient()
                            gson.serializeNulls()
                            gson.create().fromJson(
                                body,
                                object : TypeToken<SvrResponse<ArrayList<Genre>>>() {}.type
                            )
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            null
                        }
                        if (gsonResponse != null) {
                            val category = gsonResponse.js
                            if (category != null && (category as ArrayList<*>).size > 0) {
                                cacheHelper.writeCacheAsync(
                                    10080,
                                    cacheDirectory,
                                    purl,
                                    body
                                )
                                return gsonResponse.js
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        object1 = CacheManager.readCacheObject(cacheDirectory, purl, true)
        if (object1 != null) {
            val gson = GsonBuilder()
            gson.enableComplexMapKeySerialization()
            gson.disableHtmlEscaping()
            gson.setLenient()
            gson.serializeNulls()
            val parser = gson.create()
            try {
                val response: SvrResponse<ArrayList<Genre>>? = parser.fromJson(
                    object1.toString(),
                    object : TypeToken<SvrResponse<ArrayList<Genre>>>() {}.type
                )
                if (response != null && (response.js as ArrayList<*>).size > 1) {
                    return response.js
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return null
    }

    /**
     * Parsed form of the same get_all_channels request as getAllChannelsJson, sharing its cache
     * entry. A cached entry is returned as long as js is present, even with an empty channel list.
     */
    fun getChannels(): SvrResponse<Channels>? {
        val hbUrl = "$baseUrl$endpointPath".toHttpUrl().newBuilder()
        hbUrl.addQueryParameter("type", "itv")
        hbUrl.addQueryParameter("action", "get_all_channels")
        hbUrl.addQueryParameter("JsHttpRequest", "1-xml")
        val request = Request.Builder()
            .url(hbUrl.build())
            .build()
        val purl = request.url.toString()
        var object1: Any? = CacheManager.readCacheString(
            cacheDirectory,
            purl,
            false
        )
        if (object1 != null) {
            val gson = GsonBuilder()
            gson.setLenient()
            gson.serializeNulls()
            try {
                val response: SvrResponse<Channels>? = gson.create().fromJson(
                    object1.toString(),
                    object : TypeToken<SvrResponse<Channels>>() {}.type
                )
                if (response != null) {
                    if (response.js != null) {
                        return response
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } else {
            try {
                buildHttpClient().newCall(request).execute().use { response ->
                    val code = response.code
                    if (code == 200) {
                        var body = ""
                        try {
                            val rBody = response.body
                            if (rBody != null) {
                                body = rBody.string()
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                        val gson = GsonBuilder()
                        gson.setLenient()
                        gson.serializeNulls()
                        val response2: SvrResponse<Channels>? = try {
                            gson.create().fromJson(
                                body,
                                object : TypeToken<SvrResponse<Channels>>() {}.type
                            )
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            null
                        }
                        if (response2 != null) {
                            val channels: Channels? = response2.js
                            // Only a non-empty channel list is cached. An empty one falls through
                            // to the second cache read.
                            if (channels != null && channels.data.isNotEmpty()) {
                                cacheHelper.writeCacheAsync(
                                    10080,
                                    cacheDirectory,
                                    purl,
                                    body
                                )
                                return response2
                            }
                        }
                    } else if (code > 0 && code.toString().startsWith("5")) {
                        // server errors fall back to the cache
                        return@use
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        object1 = CacheManager.readCacheString(cacheDirectory, purl, true)
        if (object1 != null) {
            val gson = GsonBuilder()
            gson.setLenient()
            gson.serializeNulls()
            try {
                val response: SvrResponse<Channels>? = gson.create().fromJson(
                    object1.toString(),
                    object : TypeToken<SvrResponse<Channels>>() {}.type
                )
                if (response != null && response.js != null) {
                    return response
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return null
    }

    /**
     * The stream wraps the body text already read into memory, so it stays readable after the
     * response is closed.
     */
    fun getEpgInfoStream(period: String?): InputStream? {
        val hBuilder = "$baseUrl$endpointPath".toHttpUrl().newBuilder()
        hBuilder.addQueryParameter("type", "itv")
        hBuilder.addQueryParameter("action", "get_epg_info")
        hBuilder.addQueryParameter("period", period)
        hBuilder.addQueryParameter("JsHttpRequest", "1-xml")
        val request = Request.Builder()
            .url(hBuilder.build())
            .build()
        var inputStream: InputStream? = null
        try {
            buildHttpClient().newCall(request).execute().use { response ->
                val code = response.code
                if (code == 200) {
                    var r_encoded = ""
                    try {
                        val rBody = response.body
                        if (rBody != null) {
                            r_encoded = rBody.string()
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                    // Short replies and non-200 replies step the period down from 96 to 72 to 24.
                    // Other periods return null.
                    if (r_encoded.length >= 100) {
                        inputStream = PlaylistCache.stringToStream(r_encoded)
                        return inputStream
                    }
                }
                // fall back to a shorter period
                if (period == "96") {
                    return getInstance().getEpgInfoStream("72")
                }
                if (period == "72") {
                    return getInstance().getEpgInfoStream("24")
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return inputStream
    }

    /**
     * True only when the given URL answers HTTP 200. Any other code or any exception counts as
     * unreachable. Needs context and serverAddress set, and a parseable URL.
     */
    fun isServerReachable(portal: String): Boolean {
        val client = HttpClientFactory.getInstance()
            .create(context)
        val httpBuilder = client.newBuilder()
        httpBuilder.cache(Cache(File(context!!.cacheDir, "okcache"), 100L * 1024 * 1024))
        httpBuilder.addNetworkInterceptor(cookieInterceptor)
        httpBuilder.addInterceptor(headerInterceptor)
        httpBuilder.retryOnConnectionFailure(false)
        httpBuilder.followRedirects(true)
        httpBuilder.followSslRedirects(true)
        httpBuilder.connectTimeout(5, TimeUnit.SECONDS)
        httpBuilder.readTimeout(5, TimeUnit.SECONDS)
        httpBuilder.writeTimeout(5, TimeUnit.SECONDS)
        httpBuilder.callTimeout(5, TimeUnit.SECONDS)
        val lClient = httpBuilder.build()
        val httpUrl = portal.toHttpUrlOrNull()

        // Create request for remote resource.
        val lRequest = httpUrl!!.newBuilder().build()

        // Build the request.
        val request = Request.Builder()
            .addHeader("Connection", "keep-alive")
            .addHeader("Accept", "*/*")
            .addHeader("X-User-Agent", "Model: " + "MAG250" + "; Link: WiFi")
            .addHeader("Accept-Encoding", "identity")
            .addHeader(
                "User-Agent",
                "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Mobile Safari/533.3"
            )
            .addHeader("Referer", serverAddress!!)
            .url(lRequest)
            .method("GET", null)
            .build()
        try {
            val response = buildHttpClient().newCall(request).execute()
            response.use { response ->
                if (response.code == 200) {
                    return true
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * Returns null unless baseUrl and both static EPG parts are non-empty.
     */
    fun getEpgUrl(context: Context): String? {
        var url: String? = null
        if (baseUrl != null && xcodesEpgBaseUrl != null && xcodesEpgUrlPart != null && !TextUtils.isEmpty(
                baseUrl
            ) && !TextUtils.isEmpty(
                xcodesEpgBaseUrl
            ) && !TextUtils.isEmpty(xcodesEpgUrlPart)
        ) {
            val base = baseUrl!!
            val trimmedBase = if (base.substring(base.length - 1) == "/") {
                base.substring(0, base.length - 1)
            } else {
                base
            }
            url = context.resources.getString(
                R.string.xcodes_epg_url,
                trimmedBase,
                xcodesEpgBaseUrl,
                xcodesEpgUrlPart
            )
        }
        return url
    }

    /**
     * Returns the cmd of the sixth channel on page 1, or null when the page has five or fewer.
     */
    val itvOrderedCommand: String?
        get() {
            val hBuilder = "$baseUrl$endpointPath".toHttpUrl().newBuilder()
            hBuilder.addQueryParameter("type", "itv")
            hBuilder.addQueryParameter("action", "get_ordered_list")
            hBuilder.addQueryParameter("p", "1")
            hBuilder.addQueryParameter("JsHttpRequest", "1-xml")
            val request = Request.Builder()
                .url(hBuilder.build())
                .build()
            try {
                buildHttpClient().newCall(request).execute().use { response ->
                    var responseString: String
                    if (response.code == 200) {
                        try {
                            val rBody = response.body
                            responseString = if (rBody != null) rBody.string() else ""
                        } catch (ex: Exception) {
                            responseString = ""
                            ex.printStackTrace()
                        }
                        try {
                            val jBody = JSONObject(responseString)
                            val item = jBody.getJSONObject("js").getJSONArray("data")
                            if (item.length() <= 5) return null
                            return item.getJSONObject(5)["cmd"].toString()
                        } catch (ex: JSONException) {
                            ex.printStackTrace()
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return null
        }

    /**
     * Returns the cmd of the second video on page 1, or null when there is only one or none.
     */
    val vodOrderedCommand: String?
        get() {
            val hBuilder = "$baseUrl$endpointPath".toHttpUrl().newBuilder()
            hBuilder.addQueryParameter("type", "vod")
            hBuilder.addQueryParameter("action", "get_ordered_list")
            hBuilder.addQueryParameter("p", "1")
            hBuilder.addQueryParameter("JsHttpRequest", "1-xml")
            val request = Request.Builder()
                .url(hBuilder.build())
                .build()
            try {
                buildHttpClient().newCall(request).execute().use { response ->
                    var responseString: String
                    if (response.code == 200) {
                        try {
                            val rBody = response.body
                            responseString = if (rBody != null) rBody.string() else ""
                        } catch (ex: Exception) {
                            responseString = ""
                            ex.printStackTrace()
                        }
                        try {
                            val jBody = JSONObject(responseString)
                            val item = jBody.getJSONObject("js").getJSONArray("data")
                            if (item.length() <= 1) return null
                            return item.getJSONObject(1)["cmd"].toString()
                        } catch (ex: JSONException) {
                            ex.printStackTrace()
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return null
        }

    /**
     * Returns a new client on every call, built from the shared factory client, so no per-session
     * client is kept between requests.
     */
    fun buildHttpClient(): OkHttpClient {
        val client = HttpClientFactory.getInstance()
            .create(context)
        val httpBuilder = client.newBuilder()
        httpBuilder.retryOnConnectionFailure(true)
        // The interceptor takes the static requestHeaders set as it is now. Login replaces that
        // set, so a client must be built after the login it depends on.
        httpBuilder.addInterceptor(CookieInterceptor(requestHeaders))
        return httpBuilder.build()
    }

    /**
     * Series categories follow the genre rules: cached lists need two or more entries, fresh ones
     * need at least one.
     */
    fun getCategories(): ArrayList<Category>? {
        val hbUrl = "$baseUrl$endpointPath".toHttpUrl().newBuilder()
        hbUrl.addQueryParameter("type", "series")
        hbUrl.addQueryParameter("action", "get_categories")
        hbUrl.addQueryParameter("JsHttpRequest", "1-xml")
        val request = Request.Builder()
            .url(hbUrl.build())
            .build()
        val purl = request.url.toString()
        var object1: Any? = CacheManager.readCacheObject(
            cacheDirectory,
            purl,
            false
        )
        if (object1 != null) {
            val gson = GsonBuilder()
            gson.setLenient()
            gson.serializeNulls()
            val parser = gson.create()
            try {
                val response: SvrResponse<ArrayList<Category>>? = parser.fromJson(
                    object1.toString(),
                    object : TypeToken<SvrResponse<ArrayList<Category>>>() {}.type
                )
                if (response != null && (response.js as ArrayList<*>).size > 1) {
                    return response.js
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } else {
            try {
                buildHttpClient().newCall(request).execute().use { response ->
                    if (response.code != 200) return@use
                    var body: String
                    try {
                        val rBody = response.body
                        body = if (rBody != null) rBody.string() else ""
                    } catch (ex: Exception) {
                        body = ""
                        ex.printStackTrace()
                    }

                    // complete a truncated response
                    if (body.isNotEmpty() && body.substring(body.length - 1) != "}") {
                        body += "}"
                    }
                    val gson = GsonBuilder()
                    gson.enableComplexMapKeySerialization()
                    gson.disableHtmlEscaping()
                    gson.setLenient()
                    gson.serializeNulls()
                    val parser = gson.create()
                    val gsonResponse: SvrResponse<ArrayList<Category>>? = try {
                        parser.fromJson(
                            body,
                            object : TypeToken<SvrResponse<ArrayList<Category>>>() {}.type
                        )
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        null
                    }
                    if (gsonResponse == null) return@use
                    val category = gsonResponse.js
                    if (category == null || (category as ArrayList<*>).size <= 0) return@use
                    cacheHelper.writeCacheAsync(
                        10080,
                        cacheDirectory,
                        purl,
                        body
                    )
                    return gsonResponse.js
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        //something happened with remote url
        object1 = CacheManager.readCacheObject(cacheDirectory, purl, true)
        if (object1 != null) {
            val gson = GsonBuilder()
            gson.setLenient()
            gson.serializeNulls()
            val parser = gson.create()
            try {
                val response: SvrResponse<ArrayList<Category>>? = parser.fromJson(
                    object1.toString(),
                    object : TypeToken<SvrResponse<ArrayList<Category>>>() {}.type
                )
                if (response != null && (response.js as ArrayList<*>).size > 1) {
                    return response.js
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return null
    }

    /**
     * Same rules as getCategories, except that a cache entry that fails to parse returns null at
     * once, with no network attempt or second cache read.
     */
    fun getVodCategories(): ArrayList<Category>? {
        val hbUrl = "$baseUrl$endpointPath".toHttpUrl().newBuilder()
        hbUrl.addQueryParameter("type", "vod")
        hbUrl.addQueryParameter("action", "get_categories")
        hbUrl.addQueryParameter("JsHttpRequest", "1-xml")
        val request = Request.Builder()
            .url(hbUrl.build())
            .build()
        val purl = request.url.toString()
        var object1: Any? = CacheManager.readCacheObject(
            cacheDirectory,
            purl,
            false
        )
        if (object1 != null) {
            val gson = GsonBuilder()
            gson.setLenient()
            gson.serializeNulls()
            val parser = gson.create()
            try {
                val response: SvrResponse<ArrayList<Category>>? = parser.fromJson(
                    object1.toString(),
                    object : TypeToken<SvrResponse<ArrayList<Category>>>() {}.type
                )
                if (response != null && (response.js as ArrayList<*>).size > 1) {
                    return response.js
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                return null
            }
        } else {
            try {
                buildHttpClient().newCall(request).execute().use { response ->
                    if (response.code != 200) return@use
                    var body: String
                    try {
                        val rBody = response.body
                        body = if (rBody != null) rBody.string() else ""
                    } catch (ex: Exception) {
                        body = ""
                        ex.printStackTrace()
                    }

                    // complete a truncated response
                    if (body.isNotEmpty() && body.substring(body.length - 1) != "}") {
                        body += "}"
                    }
                    val gson = GsonBuilder()
                    gson.enableComplexMapKeySerialization()
                    gson.disableHtmlEscaping()
                    gson.setLenient()
                    gson.serializeNulls()
                    val gsonResponse: SvrResponse<ArrayList<Category>> = gson.create().fromJson<SvrResponse<ArrayList<Category>>>(
                        body,
                        object : TypeToken<SvrResponse<ArrayList<Category>>>() {}.type
                    ) ?: return@use
                    val category = gsonResponse.js
                    if (category == null || (category as ArrayList<*>).size <= 0) return@use
                    cacheHelper.writeCacheAsync(
                        10080,
                        cacheDirectory,
                        purl,
                        body
                    )
                    return gsonResponse.js
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        //something happened with remote url
        object1 = CacheManager.readCacheObject(cacheDirectory, purl, true)
        if (object1 != null) {
            val gson = GsonBuilder()
            gson.setLenient()
            gson.serializeNulls()
            val parser = gson.create()
            try {
                val response: SvrResponse<ArrayList<Category>>? = parser.fromJson(
                    object1.toString(),
                    object : TypeToken<SvrResponse<ArrayList<Category>>>() {}.type
                )
                if (response != null && (response.js as ArrayList<*>).size > 1) {
                    return response.js
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return null
    }

    /**
     * A cached list is returned even when it holds no items; a fresh one needs at least one item
     * before it is cached.
     */
    fun getSeriesList(category: String, mSeriesId: String): SvrResponse<VodList>? {
        var category = category
        if (category == "*") category = "*"
        val hBuilder = "$baseUrl$endpointPath".toHttpUrl().newBuilder()
        hBuilder.addQueryParameter("type", "series")
        hBuilder.addQueryParameter("action", "get_ordered_list")
        // The series id travels as movie_id, with season, episode, row and page all 0.
        hBuilder.addQueryParameter("movie_id", mSeriesId)
        hBuilder.addQueryParameter("season_id", 0.toString())
        hBuilder.addQueryParameter("episode_id", 0.toString())
        hBuilder.addQueryParameter("row", 0.toString())
        hBuilder.addQueryParameter("category", category)
        hBuilder.addQueryParameter("p", 0.toString())
        hBuilder.addQueryParameter("sortby", "*")
        hBuilder.addQueryParameter("fav", 0.toString())
        hBuilder.addQueryParameter("hd", 0.toString())
        hBuilder.addQueryParameter("not_ended", 0.toString())
        hBuilder.addQueryParameter("JsHttpRequest", "1-xml")
        val request = Request.Builder()
            .url(hBuilder.build())
            .build()
        val purl = request.url.toString()
        var `object`: Any? = CacheManager.readCacheObject(
            cacheDirectory,
            purl, false
        )
        if (`object` != null) {
            val gson = GsonBuilder()
            gson.enableComplexMapKeySerialization()
            gson.disableHtmlEscaping()
            gson.setLenient()
            gson.serializeNulls()
            try {
                val response: SvrResponse<VodList>? = gson.create().fromJson(
                    `object`.toString(),
                    object : TypeToken<SvrResponse<VodList>>() {}.type
                )
                if (response != null) {
                    return response
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } else {
            try {
                buildHttpClient().newCall(request).execute().use { response ->
                    if (response.code != 200) return@use
                    var responseString: String
                    try {
                        val rBody = response.body
                        responseString = if (rBody != null) rBody.string() else ""
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        responseString = ""
                    }
                    // complete a truncated response
                    if (responseString.isNotEmpty() && responseString.substring(responseString.length - 1) != "}") {
                        responseString += "}"
                    }
                    val gson = GsonBuilder()
                    gson.enableComplexMapKeySerialization()
                    gson.disableHtmlEscaping()
                    gson.setLenient()
                    gson.serializeNulls()
                    val response1: SvrResponse<VodList>? = try {
                        gson.create().fromJson(
                            responseString,
                            object : TypeToken<SvrResponse<VodList>>() {}.type
                        )
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        null
                    }
                    if (response1 == null) return@use
                    val vod_list: VodList? = response1.js
                    if (vod_list == null || vod_list.data.size <= 0) return@use
                    cacheHelper.writeCacheAsync(
                        10080,
                        cacheDirectory,
                        purl,
                        responseString
                    )
                    return response1
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        `object` = CacheManager.readCacheObject(cacheDirectory, purl, true)
        if (`object` != null) {
            val gson = GsonBuilder()
            gson.enableComplexMapKeySerialization()
            gson.disableHtmlEscaping()
            gson.setLenient()
            gson.serializeNulls()
            try {
                val response: SvrResponse<VodList>? = gson.create().fromJson(
                    `object`.toString(),
                    object : TypeToken<SvrResponse<VodList>>() {}.type
                )
                if (response != null) {
                    return response
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return null
    }

    /**
     * Same flow as createLink for VOD episodes, with the series parameter passed through and
     * without set_last_id.
     */
    fun createSeriesLink(cmd: String?, series: String?): String? {
        val hBuilder = "$baseUrl$endpointPath".toHttpUrl().newBuilder()
        hBuilder.addQueryParameter("type", "vod")
        hBuilder.addQueryParameter("action", "create_link")
        hBuilder.addQueryParameter("cmd", cmd)
        hBuilder.addQueryParameter("series", series)
        hBuilder.addQueryParameter("JsHttpRequest", "1-xml")
        val request = Request.Builder()
            .url(hBuilder.build())
            .build()
        String.format("Sending request %s \n %s", request.url, request.headers)
        try {
            buildHttpClient().newCall(request).execute().use { response ->
                if (response.code == 200) {
                    var responseString: String
                    try {
                        val rBody = response.body
                        responseString = if (rBody != null) rBody.string() else ""
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        responseString = ""
                    }
                    val gson = GsonBuilder()
                    gson.setLenient()
                    gson.serializeNulls()
                    val response2: SvrResponse<Stream> = gson.create().fromJson<SvrResponse<Stream>>(
                        responseString,
                        object : TypeToken<SvrResponse<Stream>>() {}.type
                    ) ?: return null
                    val js1: Stream = response2.js as Stream
                    if (js1.error != null && !js1.error!!.lowercase(Locale.getDefault())
                            .contains("null") && !TextUtils.isEmpty(js1.error)
                    ) {
                        return null
                    }
                    val comp = js1.cmd!!.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
                    return comp[comp.size - 1]
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    /**
     * Expects a '|' separated key containing "|MACPORTAL.EPG". The first field is the portal and
     * the second the MAC; the next two fields are read and ignored.
     */
    fun getEpgStream(context: Context, mac: String?): InputStream? {
        var stream: InputStream? = null
        if (mac == null) return null
        if (!mac.contains("|MACPORTAL.EPG")) return null
        val tokenizer = StringTokenizer(mac, "|")
        val mac_portal = tokenizer.nextToken()
        val mac_address: String = when (tokenizer.hasMoreTokens()) {
            true -> {
                tokenizer.nextToken()
            }

            false -> {
                ""
            }
        }

        when (tokenizer.hasMoreTokens()) {
            true -> {
                tokenizer.nextToken()
            }

            false -> {}
        }

        when (tokenizer.hasMoreTokens()) {
            true -> {
                tokenizer.nextToken()
            }

            false -> {}
        }

        var iptvService: IptvService? = null
        if (!TextUtils.isEmpty(mac_portal)) {
            IptvServiceLoader(context)
            if (IptvServiceLoader.services.size > 0) {
                for (k in 0 until IptvServiceLoader.services.size) {
                    // A service matches when both its portal and its MAC equal the key's fields
                    // after lowercasing and trimming.
                    if (IptvServiceLoader.services[k]!!.macPortalUrl.lowercase(Locale.getDefault())
                            .trim { it <= ' ' } == mac_portal.lowercase(
                            Locale.getDefault()
                        ).trim { it <= ' ' } && IptvServiceLoader.services[k]!!.macAddress.lowercase(
                            Locale.getDefault()
                        ).trim { it <= ' ' } == mac_address.lowercase(Locale.getDefault())
                            .trim { it <= ' ' }
                    ) {
                        iptvService =
                            IptvServiceLoader.services[k]
                        break
                    }
                }
            }
        }
        if (iptvService == null) return null

        val portal = iptvService.macPortalUrl
        val macAddress = iptvService.macAddress
        val macUsername = iptvService.macUsername
        val macPassword = iptvService.macPassword
        val deviceId = iptvService.macDeviceID
        val serialNumber = iptvService.macSerialNo

        // log in again unless this session already serves the same portal and MAC
        if (token == null || portalUrl == null || this.macAddress == null
            || portalUrl!!.lowercase(Locale.getDefault()) != portal.lowercase(Locale.getDefault())
            || this.macAddress!!.lowercase(Locale.getDefault()) != macAddress.lowercase(Locale.getDefault())
        ) {
            val _session = getInstance()
            if (macUsername != null && macPassword != null && !TextUtils.isEmpty(
                    macUsername
                ) && !TextUtils.isEmpty(macPassword)
            ) {
                //simple login, set the server address, mac, timezone and login detais
                _session.setServer(portal, macAddress)
                _session.timezone = TimeZone.getDefault().id
                _session.login = macUsername
                _session.password = macPassword
            } else {
                //simple login, set the server address, mac and timezone
                _session.setServer(portal, macAddress)
                _session.timezone = TimeZone.getDefault().id
            }
            if (!TextUtils.isEmpty(deviceId)) {
                _session.deviceId = deviceId
            }
            if (!TextUtils.isEmpty(serialNumber)) {
                _session.serialNumber = serialNumber
            }
            val _response = _session.login(context)
            if (_response.startsWith("APIERROR")) {
                return null
            }
        }
        // Result dropped; the call fills the channel cache and passes through the cookie
        // interceptor before the guide request.
        getAllChannelsJson()
        val hbUrl = "$baseUrl$endpointPath".toHttpUrl().newBuilder()
        hbUrl.addQueryParameter("type", "itv")
        hbUrl.addQueryParameter("action", "get_epg_info")
        hbUrl.addQueryParameter("period", "72")
        hbUrl.addQueryParameter("JsHttpRequest", "1-xml")
        val request = Request.Builder()
            .url(hbUrl.build())
            .build()
        try {
            buildHttpClient().newCall(request).execute().use { rawResponse ->
                val rBody = rawResponse.body
                if (rBody != null) {
                    stream = PlaylistCache.stringToStream(rBody.string())
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return stream
    }

    fun resolveStreamUri(context: Context, url: String): Uri? {
        val result: String
        if (!url.startsWith("http://localhost/ch/")) {
            result = "http://localhost/ERROR1"
        } else if (url.contains("|")) {
            var link: String? = url
            // encoded links carry the real command in the second field
            if (url.contains("XCMDX")) {
                // The second '|' field holds the encoded link; the decoded text must itself
                // contain '|'.
                val encodedTokenizer = StringTokenizer(url, "|")
                encodedTokenizer.nextToken()
                val encoded = encodedTokenizer.nextToken()
                link = try {
                    TokenCodec.decode(encoded)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                if (link == null || !link.contains("|")) {
                    return Uri.parse("http://localhost/ERROR3")
                }
            }
            val tokenizer = StringTokenizer(link, "|")
            var cmd = tokenizer.nextToken()
            // The service key is the second and third fields joined by '|'. A link with fewer than
            // three fields throws NoSuchElementException to the caller.
            val serviceKey = tokenizer.nextToken() + "|" + tokenizer.nextToken()
            IptvServiceLoader(context)
            val service = IptvServiceLoader.findService(serviceKey) ?: return null
            val macPortalUrl = service.macPortalUrl
            val serviceMac = service.macAddress
            val macUsername = service.macUsername
            val macPassword = service.macPassword
            val macDeviceID = service.macDeviceID
            val macSerialNo = service.macSerialNo
            // With a token already held for the same portal and MAC, the link is tried first
            // without logging in. Only a failed link leads to a full login and a second try.
            if (token != null) {
                val portal = portalUrl
                if (portal != null && macAddress != null
                    && portal.lowercase(Locale.getDefault()) == macPortalUrl.lowercase(Locale.getDefault())
                    && macAddress!!.lowercase(Locale.getDefault()) == serviceMac.lowercase(Locale.getDefault())
                ) {
                    // Commands starting with "http" are sent as "ffmpeg <cmd>"; createLink later
                    // keeps only the last token of the returned cmd.
                    var streamUrl = if (cmd.lowercase(Locale.getDefault()).startsWith("http")) {
                        getInstance().createLink("ffmpeg $cmd")
                    } else {
                        getInstance().createLink(cmd)
                    }
                    if (streamUrl == null) {
                        if (macUsername != null && macPassword != null && !TextUtils.isEmpty(macUsername)
                            && !TextUtils.isEmpty(macPassword)
                        ) {
                            getInstance().setServer(macPortalUrl, serviceMac)
                            getInstance().timezone = TimeZone.getDefault().id
                            val session = getInstance()
                            session.login = macUsername
                            session.password = macPassword
                        } else {
                            getInstance().setServer(macPortalUrl, serviceMac)
                            getInstance().timezone = TimeZone.getDefault().id
                        }
                        if (!TextUtils.isEmpty(macDeviceID)) {
                            getInstance().deviceId = macDeviceID
                        }
                        if (!TextUtils.isEmpty(macSerialNo)) {
                            getInstance().serialNumber = macSerialNo
                        }
                        if (getInstance().login(context).startsWith("APIERROR")) {
                            return Uri.parse("http://localhost/APIERROR")
                        }
                        if (cmd.lowercase(Locale.getDefault()).startsWith("http")) {
                            cmd = "ffmpeg $cmd"
                        }
                        streamUrl = getInstance().createLink(cmd)
                    }
                    return Uri.parse(streamUrl ?: "http://localhost/APIERROR")
                }
            }
            // No matching live session exists, so the session is pointed at the service and logs
            // in before the link is made.
            getInstance()
            if (macUsername != null && macPassword != null && !TextUtils.isEmpty(macUsername)
                && !TextUtils.isEmpty(macPassword)
            ) {
                getInstance().setServer(macPortalUrl, serviceMac)
                getInstance().timezone = TimeZone.getDefault().id
                val session = getInstance()
                session.login = macUsername
                session.password = macPassword
            } else {
                getInstance().setServer(macPortalUrl, serviceMac)
                getInstance().timezone = TimeZone.getDefault().id
            }
            if (!TextUtils.isEmpty(macDeviceID)) {
                getInstance().deviceId = macDeviceID
            }
            if (!TextUtils.isEmpty(macSerialNo)) {
                getInstance().serialNumber = macSerialNo
            }
            if (getInstance().login(context).startsWith("APIERROR")) {
                return Uri.parse("http://localhost/APIERROR")
            }
            if (cmd.lowercase(Locale.getDefault()).startsWith("http")) {
                cmd = "ffmpeg $cmd"
            }
            return Uri.parse(getInstance().createLink(cmd) ?: "http://localhost/APIERROR")
        } else {
            result = "http://localhost/ERROR2"
        }
        return Uri.parse(result)
    }

    /**
     * Gives -1 until a watchdog request has run. elapsedRealtime keeps counting in deep sleep and
     * ignores wall-clock changes.
     */
    @JvmName("getTimeSinceLastRequest")
    fun timeSinceLastRequest(): Long {
        return if (lastRequestTime != -1L) {
            TunerUtils.toRoundedMinutes(SystemClock.elapsedRealtime() - lastRequestTime).toLong()
        } else {
            -1L
        }
    }

    /**
     * Adds the set-top box headers, the bearer token and the stored cookies to every request, and
     * records cookies the portal sets. The set is the one handed in when the client was built, so
     * clients built before a later login keep the old set.
     */
    inner class CookieInterceptor(requestHeaders: LinkedHashSet<String>?) : Interceptor {
        val requestHeaders: LinkedHashSet<String>?

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val mBuilder = request.newBuilder()
            var cookies = StringBuilder()
            val headers = requestHeaders
            if (headers != null) {
                // Each later entry is put in front, so entries a, b, c become the header "c; b;
                // a". An empty or null set still sends an empty Cookie header.
                for (k1 in headers) {
                    if (cookies.isEmpty()) cookies = StringBuilder(k1) else cookies.insert(
                        0,
                        "$k1; "
                    )
                }
            }
            mBuilder.addHeader("Connection", "keep-alive")
                .addHeader("Accept", "*/*")
                .addHeader("X-User-Agent", "Model: " + "MAG250" + "; Link: WiFi")
                .addHeader("Accept-Encoding", "identity")
                .addHeader(
                    "User-Agent",
                    "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Mobile Safari/533.3"
                )
                .addHeader("Referer", portalUrl!!)
            // An empty token still produces the header, as "Bearer " with nothing after it.
            if (token != null) mBuilder.addHeader(
                "Authorization",
                "Bearer $token"
            )
            mBuilder.addHeader(
                "Cookie",
                cookies.toString()
            )
            val response = chain.proceed(mBuilder.build())
            response.let {
                // remember cookies set by the portal
                if (response.headers("Set-Cookie").isNotEmpty()) {
                    // Only the name=value part before the first ';' is kept. It goes into the
                    // shared set, so every client built from that set sends it from then on.
                    for (s1 in response.headers("Set-Cookie")) {
                        requestHeaders!!.add(s1.substringBefore(";"))
                    }
                }
            }
            return response
        }

        init {
            this.requestHeaders = requestHeaders
        }
    }

    /**
     * Wraps the adapter of every type. getDelegateAdapter skips this factory, so wrapping does not
     * call back into it.
     */
    class NullSafeTypeAdapterFactory : TypeAdapterFactory {
        override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
            val delegate = gson.getDelegateAdapter(this, type)
            type.toString()
            return NullSafeTypeAdapter(delegate) as TypeAdapter<T>
        }
    }

    companion object {
        @JvmField
        var xcodesEpgBaseUrl: String? = null

        @JvmField
        var xcodesEpgUrlPart: String? = null

        @JvmField
        var LAST_SERVER_MESSAGE: String? = null

        @JvmField
        var LAST_BLOCK_MESSAGE: String? = null

        @JvmField
        var currentSession: PortalClient? = null

        /**
         * Checked and cleared by the endpoint probes in login.
         */
        @JvmField
        var endpointRetried = false

        /**
         * The shared cookie set for all clients built after the last login. It is replaced on
         * every login and grown by the interceptor.
         */
        @JvmField
        var requestHeaders: LinkedHashSet<String>? = null

        /**
         * Needs either a service or an index of at least 0 into the loaded list; a null service
         * with index -1 returns false at once. Returns true unless the login result starts with
         * "APIERROR".
         */
        @JvmStatic
        fun connectService(context: Context, session: PortalClient, index: Int, service: IptvService?): Boolean {
            ArrayList<IptvService>()
            if (service == null && index == -1) {
                return false
            }
            val macPortalUrl: String?
            val macAddress: String?
            val macUsername: String?
            val macPassword: String?
            val macDeviceID: String?
            val macSerialNo: String?
            if (service == null && index > -1) {
                // An index past the end of the loaded list throws IndexOutOfBoundsException.
                val list = IptvServiceLoader(context).loadServices()
                macPortalUrl = (list[index] as IptvService).macPortalUrl
                macAddress = (list[index] as IptvService).macAddress
                macUsername = (list[index] as IptvService).macUsername
                macPassword = (list[index] as IptvService).macPassword
                macDeviceID = (list[index] as IptvService).macDeviceID
                macSerialNo = (list[index] as IptvService).macSerialNo
            } else if (service != null) {
                macPortalUrl = service.macPortalUrl
                macAddress = service.macAddress
                macUsername = service.macUsername
                macPassword = service.macPassword
                macDeviceID = service.macDeviceID
                macSerialNo = service.macSerialNo
            } else {
                // Reached only with no service and an index below -1, so the session is set up
                // with empty values.
                macPortalUrl = ""
                macSerialNo = ""
                macAddress = ""
                macUsername = ""
                macPassword = ""
                macDeviceID = ""
            }
            isSamePortal(session.serverAddress, macPortalUrl)
            val currentMac = session.macAddress
            currentMac?.equals(macAddress)
            // Login and password are stored only when both are non-empty. Otherwise any values
            // from an earlier service stay on the session.
            if (macUsername != null && macPassword != null && !TextUtils.isEmpty(macUsername)
                && !TextUtils.isEmpty(macPassword)
            ) {
                session.setServer(macPortalUrl, macAddress)
                session.timezone = TimeZone.getDefault().id
                session.login = macUsername
                session.password = macPassword
            } else {
                session.setServer(macPortalUrl, macAddress)
                session.timezone = TimeZone.getDefault().id
            }
            // An empty device id or serial leaves the previous value in place, so it can carry
            // over from an earlier service.
            if (!TextUtils.isEmpty(macDeviceID)) {
                session.deviceId = macDeviceID
            }
            if (!TextUtils.isEmpty(macSerialNo)) {
                session.serialNumber = macSerialNo
            }
            return !session.login(context).startsWith("APIERROR")
        }

        /**
         * Lazily creates the single shared session. Many methods send follow-up calls through this
         * instance instead of this, so an instance made with PortalClient() directly still
         * changes the shared one when it logs in again or falls back to a shorter EPG period.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): PortalClient {
            if (currentSession == null) {
                currentSession = PortalClient()
            }
            // Lifts StrictMode limits on the calling thread on every call, so the blocking
            // execute() calls below may run on any thread, the main thread included.
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
            return currentSession!!
        }

        // Helper Method for Determining matching Portals
        @JvmStatic
        fun isSamePortal(first: String?, second: String?): Boolean {
            if (first != null && second != null) {
                val firstTrimmed = first.replace(Regex("index.html"), "")
                val firstPortal = if (!firstTrimmed.endsWith("/c/")) "$firstTrimmed/c/" else firstTrimmed
                val secondTrimmed = second.replace(Regex("index.html"), "")
                return firstPortal == (if (!secondTrimmed.endsWith("/c/")) "$secondTrimmed/c/" else secondTrimmed)
            }
            return false
        }
    }
}
