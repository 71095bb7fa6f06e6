/*
 * Collects device, app, push and cached location details for the logged-in user and posts them to
 * the backend as one report. init should run first: it keeps the application context that the
 * version lookup needs and writes vendor and brand into storage. reportDeviceInfo rejects calls
 * with no user and queues calls that overlap a running report, then hands off to runReport.
 * runReport resolves each field, mostly from StorageUtil with fallbacks, and skips the request
 * when the payload signature matches the last accepted one. A single lazily created instance holds
 * the in-progress flag, the pending flag and that signature between calls.
 */
package cn.valrorio.common.services

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import cn.valrorio.common.utils.DeviceBrandUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject

/**
 * 设备信息上报服务。
 */
class DeviceService private constructor() {
    private val logger = Logger("DeviceService")
    private var appContext: Context? = null
    /**
     * Set while a report runs, so a call that arrives meanwhile only sets pendingReport instead of
     * sending a second request.
     */
    private var reportInProgress = false
    private var pendingReport = false
    /**
     * Signature of the last payload the server accepted with code 200; a built signature always
     * contains separators, so the first report is never skipped.
     */
    private var lastReportSignature = ""

    fun init(context: Context) {
        // Only the application context is kept, so the singleton does not hold on to an activity
        // or other short-lived context.
        appContext = context.applicationContext
        val storage = StorageUtil.getInstance(context.applicationContext)
        storage.put("vendor", DeviceBrandUtil.manufacturer())
        storage.put("brand", DeviceBrandUtil.deviceBrand())
    }

    /**
     * Returns false when the user id is zero or negative, or when the call was only queued;
     * returns true after a successful upload or when the payload is unchanged.
     */
    suspend fun reportDeviceInfo(reason: String = "manual"): Boolean {
        val userId = userService.runtimeUserId
        if (userId <= 0L) {
            logger.info("[DeviceService] skip reportDeviceInfo because user is not logged in")
            return false
        }

        if (reportInProgress) {
            pendingReport = true
            logger.info("[DeviceService] queue reportDeviceInfo because last report is still running")
            return false
        }

        reportInProgress = true
        return try {
            runReport(userId, reason)
        } finally {
            // The flag is cleared before the retry, because the retried call would otherwise see a
            // running report and just queue itself again. Any number of queued calls collapse into
            // one retry, whose result is discarded.
            reportInProgress = false
            // 上报期间被排队的请求在结束后补报一次
            if (pendingReport) {
                pendingReport = false
                reportDeviceInfo("queued_retry")
            }
        }
    }

    /**
     * Rethrowing CancellationException lets coroutine cancellation propagate instead of counting
     * as a failed upload; any other exception is logged and yields false.
     */
    private suspend fun runReport(userId: Long, reason: String): Boolean {
        return try {
            val platform = resolvePlatform()
            val vendor = resolveVendor()
            val cid = resolvePushCid()
            val hmToken = resolvePushToken()
            val version = resolveVersionName()
            val uuid = resolveDeviceUuid()
            val location = resolveLocationInfo()
            val systemInfo = buildSystemInfo(platform, vendor, version)

            val params = DeviceInfoReportParams(
                userId = userId,
                location = location.toJson().toString(),
                platform = platform,
                vendor = vendor,
                system = systemInfo.toJson().toString(),
                uuid = uuid,
                cid = cid,
                hmToken = hmToken,
                idfa = "",
                imei = "",
                version = version
            )

            // The signature leaves out platform, vendor and system info, so a change in only those
            // fields does not trigger a new request.
            val signature = buildReportSignature(params)
            if (signature == lastReportSignature) {
                logger.info("[DeviceService] skip reportDeviceInfo because payload is unchanged")
                return true
            }

            val response = httpManager.post<Map<String, Any?>>("user/device/set?", params.toMap())
            // The code is read from "code", falling back to "status" when "code" is missing or not
            // numeric.
            val code = response.responseCode()
            if (code == 200) {
                // The signature is saved only on code 200, so a rejected or failed payload is sent
                // again on the next call.
                lastReportSignature = signature
                logger.info("[DeviceService] reportDeviceInfo success reason=$reason")
                true
            } else {
                logger.warn("[DeviceService] reportDeviceInfo failed code=$code msg=${response["msg"].asString()}")
                false
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logger.error("[DeviceService] reportDeviceInfo error", error.message)
            false
        }
    }

    private fun resolvePlatform(): String {
        return readStorageString("platform").ifBlank { DEFAULT_PLATFORM }
    }

    private fun resolveVendor(): String {
        return DeviceBrandUtil.manufacturer()
    }

    private fun resolveBrand(): String {
        return DeviceBrandUtil.deviceBrand()
    }

    private fun resolvePushCid(): String {
        return readStorageString("pushCid")
    }

    private fun resolvePushToken(): String {
        return readStorageString("pushToken")
    }

    private fun readStorageString(key: String): String {
        return try {
            // Any Throwable becomes an empty string, so a missing key, an unreadable key and a
            // blank value all lead callers to their fallbacks.
            StorageUtil.getInstance().getSync(key, "").asString().trim()
        } catch (_: Throwable) {
            ""
        }
    }

    private fun resolveVersionName(): String {
        // Falls back to the default version when init has not run; on API 33+ the flags overload
        // is used, on older devices the int overload.
        val context = appContext ?: return DEFAULT_VERSION
        return try {
            val pm = context.packageManager
            val packageInfo: PackageInfo = if (Build.VERSION.SDK_INT >= 33) {
                pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(context.packageName, 0)
            }
            packageInfo.versionName?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_VERSION
        } catch (error: Exception) {
            logger.warn("[DeviceService] resolveVersionName failed", error.message)
            DEFAULT_VERSION
        }
    }

    /**
     * The id is stored once it is generated, so later reports reuse it unless that storage key is
     * cleared.
     */
    private fun resolveDeviceUuid(): String {
        val storage = StorageUtil.getInstance()
        val persisted = storage.get(DEVICE_UUID_KEY, "").asString().trim()
        if (persisted.isNotEmpty()) return persisted

        val generated = generateDeviceUuid()
        storage.put(DEVICE_UUID_KEY, generated)
        return generated
    }

    private fun generateDeviceUuid(): String {
        // Milliseconds are written in base 36: for example, 1000 ms gives "rs" (27 and 28),
        // producing "android_rs_" followed by 8 hex characters from a random UUID.
        val timestamp = System.currentTimeMillis().toString(36)
        val randomSuffix = UUID.randomUUID().toString().replace("-", "").take(8)
        return "android_${timestamp}_${randomSuffix}"
    }

    /**
     * An empty or unparsable cache gives a zeroed location, so the report always carries a
     * location object.
     */
    private fun resolveLocationInfo(): DeviceLocationInfo {
        return try {
            val raw = StorageUtil.getInstance().get(LOCATION_CACHE_KEY, "").asString().trim()
            if (raw.isEmpty()) {
                return createEmptyLocationInfo()
            }
            parseLocationInfo(raw) ?: createEmptyLocationInfo()
        } catch (error: Exception) {
            logger.warn("[DeviceService] resolveLocationInfo failed", error.message)
            createEmptyLocationInfo()
        }
    }

    /**
     * Missing keys come back from opt as null and turn into 0.0 or "", so a partial cache still
     * parses; only JSON that cannot be read returns null.
     */
    private fun parseLocationInfo(raw: String): DeviceLocationInfo? {
        return try {
            val json = JSONObject(raw)
            DeviceLocationInfo(
                latitude = json.opt("latitude").asDouble(),
                longitude = json.opt("longitude").asDouble(),
                address = json.opt("address").asString(),
                province = json.opt("province").asString(),
                city = json.opt("city").asString(),
                district = json.opt("district").asString(),
                street = json.opt("street").asString()
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun createEmptyLocationInfo(): DeviceLocationInfo {
        return DeviceLocationInfo(
            latitude = 0.0,
            longitude = 0.0,
            address = "",
            province = "",
            city = "",
            district = "",
            street = ""
        )
    }

    private fun buildSystemInfo(platform: String, vendor: String, version: String): DeviceSystemInfo {
        // A stored override wins over the model and language reported by the system.
        val model = readStorageString("deviceModel").ifBlank { Build.MODEL ?: "" }
        val brand = resolveBrand()
        val language = readStorageString("language").ifBlank { Locale.getDefault().language }
        return DeviceSystemInfo(
            platform = platform,
            vendor = vendor,
            model = model,
            brand = brand,
            language = language,
            version = version
        )
    }

    private fun buildReportSignature(params: DeviceInfoReportParams): String {
        return "${params.userId}|${params.uuid}|${params.cid}|${params.hmToken}|${params.version}|${params.location}"
    }

    companion object {
        private const val DEVICE_UUID_KEY = "device_uuid"
        private const val LOCATION_CACHE_KEY = "address-location"
        private const val DEFAULT_VERSION = "1.0.0"
        private const val DEFAULT_PLATFORM = "android"

        @Volatile
        private var instance: DeviceService? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside the lock prevents creating it twice.
         */
        fun getInstance(): DeviceService {
            return instance ?: synchronized(this) {
                instance ?: DeviceService().also { instance = it }
            }
        }
    }
}

private fun Map<String, Any?>.responseCode(): Int {
    // {"code":500} gives 500, while {"code":"x","status":200} gives 200 because the non-numeric
    // code falls back to status.
    return this["code"].asInt(this["status"].asInt(0))
}

private fun Any?.asString(): String {
    // Both null and JSONObject.NULL map to ""; strings pass through, and other values use
    // toString, so 12 becomes "12".
    return if (this == null || this == JSONObject.NULL) "" else this as? String ?: toString()
}

/**
 * Numbers are truncated, so 3.9 gives 3; "42" parses, but "4.2" falls back to the default.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int =
    when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        else -> defaultValue
    }

private fun Any?.asDouble(defaultValue: Double = 0.0): Double =
    when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: defaultValue
        else -> defaultValue
    }
