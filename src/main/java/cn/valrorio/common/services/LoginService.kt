/*
 * Turns a login payload into local state and reports each login to the server. saveFromPayload
 * reads the user, bookset, book and shop lists and writes them as entities for the user. It then
 * stores both sort orders, chooses the selected book, bookset and shop, saves those choices in
 * StorageUtil and passes the raw lists to the manager services. reportLoginLog builds a
 * LoginLogRequest from stored device values, a persisted device id, the saved location and the app
 * version, posts it, and succeeds only on code 200. The private file-level helpers turn JSONObject
 * and JSONArray trees into plain maps and lists and coerce loose values to String, Int or Double.
 */
@file:JvmName("LoginServiceHelpers")

package cn.valrorio.common.services

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import cn.valrorio.common.utils.DeviceBrandUtil
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.database.getDbManager
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Storage keys for the persisted device id and for the JSON location text that resolveLocationInfo
 * parses.
 */
private const val DEVICE_UUID_STORAGE_KEY = "device_uuid"
private const val LOCATION_STORAGE_KEY = "address-location"
/**
 * Fallbacks used when the stored platform or system name is blank, or when the package version
 * can't be read.
 */
private const val DEFAULT_PLATFORM = "android"
private const val DEFAULT_SYSTEM = "Android"
private const val DEFAULT_VERSION = "1.0.0"

class LoginService private constructor() {
    private val logger = Logger("LoginService")
    /**
     * Holds the application context, not the caller's, so an Activity is not kept alive; it stays
     * null until init runs, and resolveAppVersion then returns DEFAULT_VERSION.
     */
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        StorageUtil.getInstance(context.applicationContext)
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun saveFromPayload(payload: Map<String, Any?>): Boolean {
        return try {
            // A missing user map or a userId of zero or less returns false before anything is
            // written.
            val user = mapValue(payload, "user")
            val userId = user?.get("userId").asLong()
            if (userId <= 0) return false

            // Entries that are not maps are skipped, and a missing key yields an empty list, so
            // the replace calls below then receive no entities.
            val rawBooksets = listValue(payload, "booksets")
            val rawBooks = listValue(payload, "accountBook")
            val rawShops = listValue(payload, "shops")

            // Positions start at 1, in payload order.
            val booksets = rawBooksets.mapIndexed { index, item ->
                toBooksetEntity(item, userId, index + 1)
            }
            val books = rawBooks.mapIndexed { index, item ->
                toBookEntity(item, userId, index + 1)
            }
            val shops = rawShops.mapIndexed { index, item ->
                toShopEntity(item, userId, index + 1)
            }

            getDbManager().replaceBooksetEntities(userId, booksets)
            getDbManager().replaceBookEntities(userId, books)
            getDbManager().replaceShopEntities(userId, shops)

            // Sort order is stored as JSON text. A string is kept as is, with blank becoming "[]",
            // and a list is serialised by JSONArray, so 3, 1 becomes "[3,1]". Anything else
            // becomes "[]".
            val bookSort = payload["bookSort"].let { raw ->
                when (raw) {
                    is String -> raw.ifBlank { "[]" }
                    is List<*> -> JSONArray(raw).toString()
                    else -> "[]"
                }
            }
            getDbManager().saveUserBookSort(userId, bookSort)
            // The event fires only after the sort is saved, so listeners keyed by userId find the
            // new value.
            EventUtil.fire("book.drawer.sort", mapOf("userId" to userId))

            val shopSort = payload["shopSort"].let { raw ->
                when (raw) {
                    is String -> raw.ifBlank { "[]" }
                    is List<*> -> JSONArray(raw).toString()
                    else -> "[]"
                }
            }
            getDbManager().saveUserShopSort(userId, shopSort)
            EventUtil.fire("shop.drawer.sort", mapOf("userId" to userId))

            // Fall back to the first entry when the stored selection no longer exists
            val lastBookId = payload["lastBookId"].asLong()
            // For example, lastBookId 7 with books 3 and 5 falls back to 3, and with no books the
            // result is 0.
            val lastBookValid = books.any { it.bookId == lastBookId }
            val nextBookId = if (lastBookValid) lastBookId else books.firstOrNull()?.bookId ?: 0L

            // lastType defaults to 2 when it is missing or not numeric; only the value 1 sets the
            // flag passed to initializeBooks.
            val lastType = asInt(payload["lastType"], 2)

            val lastBooksetId = payload["lastBooksetId"].asLong()
            val lastBooksetValid = booksets.any { it.bsId == lastBooksetId }
            val nextBooksetId = if (lastBooksetValid) lastBooksetId else booksets.firstOrNull()?.bsId ?: 0L

            // The payload key is lastStoreId, but it is matched against storeId and stored as the
            // shop id.
            val lastShopId = payload["lastStoreId"].asLong()
            val lastShopValid = shops.any { it.storeId == lastShopId }
            val nextShopId = if (lastShopValid) lastShopId else shops.firstOrNull()?.storeId ?: 0L
            // This is the position of the chosen shop in payload order. When nothing matches, for
            // example an empty list giving -1, it is clamped to 0.
            val currentShopIndex = shops.indexOfFirst { it.storeId == nextShopId }.coerceAtLeast(0)

            StorageUtil.getInstance().also {
                it.put("lastBookId", nextBookId)
                it.put("lastType", lastType)
                it.put("lastBooksetId", nextBooksetId)
                it.put("lastShopId", nextShopId)
                // The same shop id is stored under both lastShopId and currentShopId.
                it.put("currentShopId", nextShopId)
                it.put("currentShopIndex", currentShopIndex)
            }

            // The managers get the raw payload maps, not the entities built above, together with
            // the chosen ids.
            getBookManagerService().initializeBooks(rawBooks, nextBookId, lastType == 1, userId)
            getBooksetManagerService().initializeBooksets(rawBooksets, nextBooksetId)
            getShopManagerService().initializeShops(rawShops, nextShopId)

            true
        } catch (e: Exception) {
            // Any exception from parsing, the database or the managers is logged by its message
            // only and becomes false.
            logger.error("[LoginService] saveFromPayload error", e.message)
            false
        }
    }

    /**
     * JSONObject throws on malformed text here, before saveFromPayload's catch, so the error
     * reaches the caller.
     */
    suspend fun saveFromRawJson(jsonStr: String) {
        val payload = toMap(JSONObject(jsonStr))
        saveFromPayload(payload)
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun reportLoginLog(options: ReportLoginLogOptions): Boolean {
        // A non-positive options.userId falls back to the stored user id; if that is also not
        // positive, nothing is sent and false is returned.
        val userId = resolveUserId(options.userId)
        if (userId <= 0) return false

        return try {
            // The device id is read or created once, and the same value fills both deviceUuid and
            // device.deviceId.
            val deviceUuid = resolveDeviceUuid()
            val loginType = normalizeLoginType(options.loginType)
            val loginToken = options.loginToken
            val request = LoginLogRequest(
                userId = userId,
                info = LoginLogInfo(
                    loginType = loginType,
                    loginToken = loginToken,
                    ua = "",
                    deviceUuid = deviceUuid,
                    device = LoginLogDeviceInfo(
                        version = readStorageText("systemVersion"),
                        deviceId = deviceUuid,
                        platform = resolvePlatform(),
                        system = resolveSystemName(),
                        model = readStorageText("deviceModel").ifBlank { Build.MODEL.orEmpty() },
                        brand = resolveVendor()
                    ),
                    location = resolveLocationInfo(),
                    version = resolveAppVersion(),
                    time = options.loginTime
                )
            )
            // A null response fails this cast and ends in the catch, which returns false.
            val response = getHttpManager().post<Map<String, Any?>>("user-log/reportLoginLog", toMap(request)) as Map<String, Any?>
            // code is used first and status second, so a 200 in either counts. When neither is
            // numeric, the code is 0.
            val code = responseCode(response)
            if (code == 200) {
                logger.info("[LoginService] reportLoginLog success type=$loginType")
                true
            } else {
                logger.warn("[LoginService] reportLoginLog failed code=$code msg=${asString(response["msg"])}")
                false
            }
        } catch (e: Exception) {
            logger.error("[LoginService] reportLoginLog error", e.message)
            false
        }
    }

    private fun resolveUserId(preferredUserId: Long): Long {
        if (preferredUserId > 0) return preferredUserId
        return StorageUtil.getInstance().getUserId()
    }

    /**
     * The type is trimmed first. 同步数据 is reported as 自动登录, an empty type as 登录, and every other
     * value passes through unchanged.
     */
    private fun normalizeLoginType(loginType: String): String {
        val normalized = loginType.trim()
        return when {
            normalized == "同步数据" -> "自动登录"
            normalized.isNotEmpty() -> normalized
            else -> "登录"
        }
    }

    private fun resolvePlatform(): String {
        val stored = readStorageText("platform")
        return stored.ifBlank { DEFAULT_PLATFORM }
    }

    private fun resolveVendor(): String = DeviceBrandUtil.deviceBrand()

    private fun resolveSystemName(): String {
        val stored = readStorageText("systemName")
        return stored.ifBlank { DEFAULT_SYSTEM }
    }

    /**
     * A storage error or a missing key gives an empty string, so callers can apply their fallbacks
     * with ifBlank.
     */
    private fun readStorageText(key: String): String = runCatching {
        asString(StorageUtil.getInstance().getSync(key, "")).trim()
    }.getOrDefault("")

    private fun resolveAppVersion(): String {
        val context = appContext ?: return DEFAULT_VERSION
        return try {
            // API 33 added the PackageInfoFlags overload; older levels use the int-flag form.
            val packageInfo = if (Build.VERSION.SDK_INT >= 33) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            // A null or whitespace-only versionName falls back to DEFAULT_VERSION.
            packageInfo.versionName?.trim().takeIf { !it.isNullOrEmpty() } ?: DEFAULT_VERSION
        } catch (e: Exception) {
            logger.warn("[LoginService] resolveAppVersion failed", e.message)
            DEFAULT_VERSION
        }
    }

    /**
     * The id is generated once and stored, so later reports reuse it; a blank stored value is
     * replaced with a new one.
     */
    private fun resolveDeviceUuid(): String {
        val existing = asString(StorageUtil.getInstance().get(DEVICE_UUID_STORAGE_KEY, "")).trim()
        if (existing.isNotEmpty()) return existing

        val next = generateDeviceUuid()
        StorageUtil.getInstance().put(DEVICE_UUID_STORAGE_KEY, next)
        return next
    }

    private fun generateDeviceUuid(): String {
        // The id is the current milliseconds in base 36 plus the first 8 hex characters of a
        // random UUID, in the form android_<time>_<token>.
        val timestampToken = System.currentTimeMillis().toString(36)
        val token = UUID.randomUUID().toString().replace("-", "").take(8)
        return "android_${timestampToken}_${token}"
    }

    private fun resolveLocationInfo(): LoginLogLocationInfo {
        return try {
            val raw = asString(StorageUtil.getInstance().get(LOCATION_STORAGE_KEY, "")).trim()
            // With no saved location, the zeroed location is returned instead of an error.
            if (raw.isEmpty()) return createEmptyLocation()

            // Fields that are missing or of the wrong type become 0.0 or empty strings. Malformed
            // JSON falls into the catch and also yields the empty location.
            val location = toMap(JSONObject(raw))
            LoginLogLocationInfo(
                latitude = location["latitude"].asDouble(),
                longitude = location["longitude"].asDouble(),
                address = asString(location["address"]),
                province = asString(location["province"]),
                city = asString(location["city"]),
                district = asString(location["district"]),
                street = asString(location["street"])
            )
        } catch (e: Exception) {
            logger.warn("[LoginService] resolveLocationInfo failed", e.message)
            createEmptyLocation()
        }
    }

    private fun createEmptyLocation(): LoginLogLocationInfo {
        return LoginLogLocationInfo(
            latitude = 0.0,
            longitude = 0.0,
            address = "",
            province = "",
            city = "",
            district = "",
            street = ""
        )
    }

    companion object {
        /**
         * This is double-checked locking. Volatile publishes the instance to other threads, and
         * the second null check inside synchronized stops two threads from both creating one.
         */
        @Volatile
        private var instance: LoginService? = null

        fun getInstance(): LoginService {
            return instance ?: synchronized(this) {
                instance ?: LoginService().also { instance = it }
            }
        }
    }
}

// The JSON readers this class calls, in its own call form; LoginServiceKt keeps its receiver-form copies private.
@Suppress("UNCHECKED_CAST")
private fun mapValue(map: Map<String, Any?>, key: String): Map<String, Any?>? = when (val value = map[key]) {
    is Map<*, *> -> value as Map<String, Any?>
    is JSONObject -> toMap(value)
    else -> null
}

/**
 * Items that are neither maps nor JSONObjects are dropped instead of failing the whole list.
 */
@Suppress("UNCHECKED_CAST")
private fun listValue(map: Map<String, Any?>, key: String): List<Map<String, Any?>> = when (val value = map[key]) {
    is List<*> -> value.mapNotNull { it as? Map<String, Any?> }
    is JSONArray -> (0 until value.length()).mapNotNull { index -> (value.opt(index) as? JSONObject)?.let(::toMap) }
    else -> emptyList()
}

/**
 * Recursion through jsonValue turns nested objects and arrays into maps and lists at every depth.
 */
private fun toMap(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith { key -> jsonValue(json.opt(key)) }

private fun jsonValue(value: Any?): Any? = when (value) {
    // JSONObject.NULL becomes Kotlin null, so callers treat an explicit null and an absent value
    // the same way.
    null, JSONObject.NULL -> null
    is JSONObject -> toMap(value)
    is JSONArray -> (0 until value.length()).map { index -> jsonValue(value.opt(index)) }
    else -> value
}

private fun responseCode(map: Map<String, Any?>): Int = asInt(map["code"], asInt(map["status"]))

/**
 * JSONObject.NULL also gives an empty string, not the text "null".
 */
private fun asString(value: Any?): String = if (value == null || value == JSONObject.NULL) "" else value.toString()

/**
 * Numbers are truncated by toInt, so 2.9 gives 2. Numeric strings are parsed, and anything else
 * returns default.
 */
private fun asInt(value: Any?, default: Int = 0): Int = (value as? Number)?.toInt() ?: (value as? String)?.toIntOrNull() ?: default

/**
 * This follows the same rules as asInt but for doubles, with 0.0 as the only fallback.
 */
private fun Any?.asDouble(): Double = (this as? Number)?.toDouble() ?: (this as? String)?.toDoubleOrNull() ?: 0.0

