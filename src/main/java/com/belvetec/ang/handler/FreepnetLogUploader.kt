/*
 * Collects a logcat dump covering the time since the previous run, packs it with a JSON
 * description of the device, network, carrier and selected server into a zip in an on-disk queue,
 * then posts each queued zip to the backend with the account's bearer token. Three entry points
 * share one path: start runs a repeating background loop, sendSoon schedules one delayed run after
 * an error, and collectAndSend can be called directly for a Result. collectAndSend serialises work
 * with a monitor and a file lock, then runs collect followed by sendPending. State kept between
 * runs lives under filesDir/freepnet_logs: the last_time stamp that bounds the next dump, and the
 * pending directory of archives waiting to go out.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Periodically bundles logcat and device metadata into a zip and uploads it
 * to the backend as the logged-in user. Runs on its own scope; failures are
 * logged, and disk and upload usage are bounded.
 */
object FreepnetLogUploader {
    /**
     * Settings key under which deviceId stores the generated UUID, so the same ID is reported on
     * every later upload.
     */
    private const val KEY_DEVICE_ID = "freepnet_device_id"

    /** Cap on logcat bytes per archive; the newest bytes are kept. */
    private const val MAX_LOG_BYTES = 3 * 1024 * 1024

    /**
     * Upper bound on archives kept in pending/; collect deletes the oldest beyond this count after
     * writing a new one.
     */
    private const val MAX_PENDING = 20
    /**
     * The periodic loop waits FIRST_DELAY_MS once, then INTERVAL_MS after each attempt, so runs
     * happen at roughly 30 s, 5.5 min, 10.5 min and so on, plus the time each run takes.
     */
    private const val INTERVAL_MS = 5 * 60_000L
    private const val FIRST_DELAY_MS = 30_000L
    /**
     * sendSoon ignores calls that come less than this long after the last accepted one.
     */
    private const val ERROR_UPLOAD_MIN_INTERVAL_MS = 60_000L
    private const val ERROR_UPLOAD_DELAY_MS = 3_000L

    // Time format accepted by "logcat -T".
    private val LOGCAT_TIME = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    /**
     * Built on first use and shared by every upload, so connections can be reused across the files
     * sent in one sendPending pass.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
    /**
     * SupervisorJob keeps a failure in one launched job from cancelling the periodic loop or other
     * pending error uploads; Dispatchers.IO suits the blocking process, file and network calls
     * made here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Guards start so repeated calls do not launch a second periodic loop.
     */
    @Volatile
    private var started = false

    /**
     * Wall-clock millis of the last sendSoon call that was accepted; zero until the first one.
     */
    @Volatile
    private var lastErrorUpload = 0L

    /**
     * value is both sent as the reason form field and embedded in the archive file name, where
     * sendPending reads it back.
     */
    enum class Reason(val value: String) {
        PERIODIC("periodic"),
        MANUAL("manual"),
        STARTUP("startup"),
        ERROR("error"),
    }

    /**
     * NotLoggedIn is returned both when the account check fails up front and when no token is
     * available at send time; Failed carries the HTTP code or the exception message.
     */
    sealed interface Result {
        data object Sent : Result
        data object NothingToSend : Result
        data object NotLoggedIn : Result
        data class Failed(val message: String) : Result
    }

    /**
     * Only the first call has an effect; the loop then runs for the life of the process, using the
     * application context so no Activity is held.
     */
    fun start(context: Context) {
        if (started) return
        started = true
        val appContext = context.applicationContext
        scope.launch {
            delay(FIRST_DELAY_MS)
            while (isActive) {
                // runCatching keeps one failed run from ending the loop; the next attempt still
                // happens after INTERVAL_MS.
                runCatching { collectAndSend(appContext, Reason.PERIODIC) }
                    .onFailure { LogUtil.w("com.freepnet.vpn", "Log upload failed", it) }
                delay(INTERVAL_MS)
            }
        }
    }

    /** Uploads shortly after an error, at most once per minute. */
    fun sendSoon(context: Context, reason: Reason = Reason.ERROR) {
        val now = System.currentTimeMillis()
        // Example: a call at t=0 is accepted, one at 45 s returns at once, one at 61 s is accepted
        // and resets the window.
        if (now - lastErrorUpload < ERROR_UPLOAD_MIN_INTERVAL_MS) return
        lastErrorUpload = now
        val appContext = context.applicationContext
        scope.launch {
            delay(ERROR_UPLOAD_DELAY_MS)
            runCatching { collectAndSend(appContext, reason) }
                .onFailure { LogUtil.w("com.freepnet.vpn", "Log upload after error failed", it) }
        }
    }

    // Callers in this process wait here in turn: the file lock below throws, instead of waiting,
    // when another thread of this process holds it.
    @Synchronized
    fun collectAndSend(context: Context, reason: Reason): Result {
        // Checked before touching disk, so a logged-out user produces no archives at all.
        if (!FreepnetAccountManager.isLoggedIn()) return Result.NotLoggedIn
        val dir = File(context.filesDir, "freepnet_logs").apply { mkdirs() }
        val pending = File(dir, "pending").apply { mkdirs() }
        // File lock, so collecting and sending never run at the same time,
        // also across processes.
        RandomAccessFile(File(dir, ".lock"), "rw").use { lockFile ->
            lockFile.channel.lock().use {
                val collected = collect(context, dir, pending, reason)
                // A non-null result from sendPending wins; null means every queued file went out,
                // and then the outcome depends only on whether this run wrote a new archive, so a
                // run that only drained older files reports NothingToSend.
                return sendPending(pending) ?: if (collected) Result.Sent else Result.NothingToSend
            }
        }
    }

    /** logcat snapshot -> trimmed zip in pending/. Returns false when there's nothing to send. */
    private fun collect(context: Context, dir: File, pending: File, reason: Reason): Boolean {
        // Holds the end time of the previous dump in LOGCAT_TIME format; on the very first run it
        // is absent, since is empty and the whole buffer is dumped.
        val stamp = File(dir, "last_time")
        val since = if (stamp.exists()) stamp.readText().trim() else ""
        val until = Date()
        val cmd = mutableListOf("logcat", "-d", "-v", "threadtime")
        // -T limits the dump to entries at or after the stored time, so consecutive archives do
        // not repeat the same lines.
        if (since.isNotEmpty()) cmd.addAll(listOf("-T", since))
        // Silence known framework chatter at the source.
        cmd.addAll(NOISE_TAGS.map { "$it:S" })
        val raw = File(dir, "logcat.tmp")
        val proc = ProcessBuilder(cmd)
            .redirectErrorStream(true)
            .redirectOutput(raw)
            .start()
        // Drain output to file; waitFor alone can block on a full pipe. A dump that is still
        // running after 30 s is stopped, so it no longer writes while the file is read.
        if (!proc.waitFor(30, TimeUnit.SECONDS)) proc.destroyForcibly().waitFor()

        // Written before the content check, so even a skipped idle cycle moves the window forward,
        // and the next dump starts where this one ended.
        stamp.writeText(LOGCAT_TIME.format(until))

        // Skip idle cycles: only the "--------- beginning of ..." header present.
        // Non-periodic collections always go out, even when quiet.
        val hasContent = raw.length() > 0 &&
            raw.useLines { lines -> lines.any { !it.startsWith("-----") } }
        if (!hasContent && reason == Reason.PERIODIC) {
            raw.delete()
            return false
        }

        // Names start with a millisecond timestamp, so sorting by name gives age order for both
        // pruning and sendPending; for example, with 23 files queued, dropLast(20) leaves the 3
        // oldest, which are deleted.
        val out = File(pending, "logs-${System.currentTimeMillis()}-${reason.value}.zip")
        ZipOutputStream(out.outputStream().buffered()).use { zip ->
            zip.putNextEntry(ZipEntry("meta.json"))
            // meta.json goes first, so the device description is in the archive even when the
            // logcat entry is large.
            zip.write(JsonUtil.toJson(buildMeta(context, reason, since)).toByteArray())
            zip.closeEntry()
            zip.putNextEntry(ZipEntry("logcat.txt"))
            // Stream only the newest MAX_LOG_BYTES into the archive.
            val skip = (raw.length() - MAX_LOG_BYTES).coerceAtLeast(0)
            // Example: a 5,242,880-byte dump gives skip = 2,097,152, so the last 3,145,728 bytes
            // are copied; a dump under the cap gives skip 0 and is copied whole.
            raw.inputStream().use { input ->
                input.skip(skip)
                input.copyTo(zip)
            }
            zip.closeEntry()
        }
        // The raw dump is removed once zipped; only the archive in pending/ remains.
        raw.delete()

        // Keep the pending queue bounded; the oldest go first.
        pending.listFiles()?.sortedBy { it.name }?.dropLast(MAX_PENDING)?.forEach { it.delete() }
        // True means a new archive was queued, which collectAndSend reports as Sent when the queue
        // also drained.
        return true
    }

    /**
     * Upload oldest-first. A file is deleted once uploaded or rejected with
     * 400/413; returns null unless an upload failed.
     */
    private fun sendPending(pending: File): Result? {
        // Archives already queued stay on disk when the token is missing and go out on a later
        // call.
        val token = FreepnetAccountManager.currentToken() ?: return Result.NotLoggedIn
        // listFiles returns null when the directory cannot be read; that is treated like an empty
        // queue.
        val files = pending.listFiles()?.sortedBy { it.name } ?: return null
        for (file in files) {
            // logs-<ts>-<reason>.zip — reread from the name so resends keep the reason.
            val sentReason = file.nameWithoutExtension.substringAfterLast('-')
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("reason", sentReason)
                .addFormDataPart("archive", file.name, file.asRequestBody("application/zip".toMediaType()))
                .build()
            val request = Request.Builder()
                .url("https://api.vpnapp.example/api/app/logs/")
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            try {
                client.newCall(request).execute().use { response ->
                    when {
                        // 400 and 413 are dropped, not kept, because the loop stops at the first
                        // failure and a file the server keeps rejecting would otherwise block
                        // every file queued after it.
                        response.isSuccessful ||
                            response.code == HttpURLConnection.HTTP_BAD_REQUEST ||
                            response.code == HttpURLConnection.HTTP_ENTITY_TOO_LARGE ->
                            file.delete()
                        else -> return Result.Failed("HTTP ${response.code}")
                    }
                }
            } catch (e: Exception) {
                // The file stays queued for the next attempt.
                return Result.Failed(e.message ?: e.javaClass.simpleName)
            }
        }
        return null
    }

    private fun buildMeta(context: Context, reason: Reason, since: String): Map<String, Any?> {
        // A linked map keeps keys in insertion order in the JSON; logs_since is null on the first
        // dump, when no stamp existed.
        val meta = linkedMapOf<String, Any?>(
            "reason" to reason.value,
            "created" to SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(Date()),
            "logs_since" to since.ifEmpty { null },
            "device_id" to deviceId(),
            "app_version" to "1.0.22",
            "version_code" to 4010022,
            "build_type" to "debug",
            "application_id" to "com.freepnet.vpn",
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "device" to Build.DEVICE,
            "android" to "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
            "abis" to Build.SUPPORTED_ABIS.toList(),
            "locale" to Locale.getDefault().toLanguageTag(),
            "timezone" to TimeZone.getDefault().id,
            "process" to currentProcessName(),
            "core_loglevel" to MmkvManager.decodeSettingsString("pref_core_loglevel"),
        )
        // Each optional lookup sits in its own runCatching, so a failing settings, connectivity or
        // telephony call drops only those keys instead of failing the whole archive.
        runCatching {
            val guid = MmkvManager.getSelectServer()
            // server is set to null when no server is selected or its config cannot be decoded.
            meta["server"] = guid?.let { MmkvManager.decodeServerConfig(it)?.remarks }
        }
        runCatching { meta.putAll(networkInfo(context)) }
        runCatching { meta.putAll(carrierInfo(context)) }
        return meta
    }

    @Suppress("DEPRECATION")
    private fun networkInfo(context: Context): Map<String, Any?> {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // When there is no active network, or it has no capabilities, the whole entry becomes
        // network=none and the metered and bandwidth keys are omitted.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return mapOf("network" to "none")
        val transports = buildList {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("wifi")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("cellular")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("ethernet")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("vpn")
        }
        // While a VPN is the active network, name the real one underneath.
        val underlying = if ("vpn" in transports) {
            // Picks the first non-VPN network with internet capability; with several such networks
            // the choice follows the order allNetworks returns.
            cm.allNetworks.mapNotNull { cm.getNetworkCapabilities(it) }
                .firstOrNull {
                    !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                }
                ?.let {
                    when {
                        it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                        it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                        it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                        else -> "other"
                    }
                }
        } else {
            null
        }
        // Example: a VPN over Wi-Fi gives underlying wifi and transports [vpn], so network is
        // wifi+vpn; distinct removes repeats, and an empty list becomes other.
        val network = listOfNotNull(underlying)
            .plus(transports)
            .distinct()
            .joinToString("+")
            .ifEmpty { "other" }
        return mapOf(
            "network" to network,
            "metered" to cm.isActiveNetworkMetered,
            "downstream_kbps" to caps.linkDownstreamBandwidthKbps,
        )
    }

    @Suppress("DEPRECATION")
    private fun carrierInfo(context: Context): Map<String, Any?> {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            ?: return emptyMap()
        // The network operator name is preferred; when empty, the SIM operator name is used, and
        // when both are empty carrier is null.
        val networkOperator: String = tm.networkOperatorName ?: ""
        val simOperator: String = tm.simOperatorName ?: ""
        val carrier = networkOperator.ifEmpty { simOperator }.ifEmpty { null }
        return mapOf(
            "carrier" to carrier,
            "carrier_mcc_mnc" to tm.networkOperator.ifEmpty { null },
            "sim_operator" to simOperator.ifEmpty { null },
            "sim_mcc_mnc" to tm.simOperator.ifEmpty { null },
            "country" to tm.networkCountryIso.ifEmpty { tm.simCountryIso }.uppercase().ifEmpty { null },
            "roaming" to tm.isNetworkRoaming,
        )
    }

    /** Random per-install ID (stored in MMKV) — no telephony/hardware IDs involved. */
    fun deviceId(): String {
        // The first call generates a UUID and stores it; every later call returns the stored
        // value.
        MmkvManager.decodeSettingsString(KEY_DEVICE_ID)?.let { return it }
        val fresh = UUID.randomUUID().toString()
        MmkvManager.encodeSettings(KEY_DEVICE_ID, fresh)
        return fresh
    }

    fun currentProcessName(): String = runCatching {
        // cmdline ends in NUL bytes, which trimEnd removes; any read error yields an empty string.
        File("/proc/self/cmdline").readText().trimEnd('\u0000')
    }.getOrDefault("")

    /** Framework tags silenced in the logcat dump. */
    private val NOISE_TAGS = listOf(
        "gralloc4",
        "libMEOW",
        "libc",
        "Looper",
        "libEGL",
        "libMiGL",
        "OpenGLRenderer",
        "BLASTBufferQueue",
        "BufferQueueConsumer",
        "BufferQueueProducer",
        "DecorView[]",
        "HandWritingStubImpl",
        "GraphicsEnvironment",
        "CompatibilityChangeReporter",
        "nativeloader",
        "MiuiForceDarkConfig",
        "ForceDarkHelperStubImpl",
        "IS_CTS_MODE",
        "MULTI_WINDOW_ENABLED",
        "FramePredict",
        "SurfaceFactory",
        "MSYNC3-VariableRefreshRate",
        "PowerHalWrapper",
        "MirrorManager",
        "QT",
        "MessageMonitor",
        "MiuiProcessManagerImpl",
        "hw-ProcessState",
        "AdrenoGLES-0",
        "Gralloc4",
        "Gralloc3",
        "ion",
        "SurfaceComposerClient",
        "InsetsController",
        "ImeTracker",
        "InputMethodManager",
        "ViewRootImplStubImpl",
        "ScrollerOptimizationManager",
        "OnBackInvokedCallback",
        "Parcel",
        "MiuiMultiWindowUtils",
        "TurboSchedMonitor",
        "ActivityThreadStubImpl",
        "perf_hint",
    )
}
