/*
 * Wraps the attendance HTTP endpoints: every request method builds a userId/bookId map through
 * buildBookRequest, adds its own fields, posts it with httpManager and treats a responseCode of
 * 200 as success. Failures do not reach the caller as exceptions; a missing user or book, a
 * non-200 code or a caught exception becomes null, false, an empty list or a default
 * AttendanceStats, and exceptions are logged as warnings. Typed getters turn the response "data"
 * into setting, record and stats objects with the top-level converters, which accept alternate key
 * names and coerce lists from several shapes. One shared instance is exposed as attendanceService.
 */
package cn.valrorio.book.services

import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no request state of its own, so every call reads user and book from userService and
 * bookService at the moment it runs.
 */
class AttendanceService private constructor() {

    private val logger = Logger("AttendanceService")

    companion object {
        // @Volatile makes an instance assigned inside the synchronized block visible to threads
        // that read it outside the lock, so the double check creates at most one
        // AttendanceService.
        @Volatile
        private var instance: AttendanceService? = null
        fun getInstance(): AttendanceService =
            instance ?: synchronized(this) { instance ?: AttendanceService().also { instance = it } }
    }

    /**
     * groupId is sent as given, including the default 0, while bookId goes through the positive
     * check and fallback in buildBookRequest.
     */
    suspend fun getSetting(bookId: Long? = null, groupId: Long = 0L): AttendanceSetting? {
        val params = buildBookRequest(bookId) ?: return null
        return try {
            val res = httpManager.post<Map<String, Any?>>("attendance/get/setting", params + ("groupId" to groupId))
            if (responseCode(res) == 200) res.mapValue("data")?.toAttendanceSettingData() else null
        } catch (e: Exception) {
            logger.warn("[AttendanceService] getSetting error", e.message)
            null
        }
    }

    suspend fun getMySetting(bookId: Long? = null): AttendanceMySetting? {
        val params = buildBookRequest(bookId) ?: return null
        return try {
            val res = httpManager.post<Map<String, Any?>>("attendance/get/mySetting", params)
            if (responseCode(res) == 200) res.mapValue("data")?.toAttendanceMySetting() else null
        } catch (e: Exception) {
            logger.warn("[AttendanceService] getMySetting error", e.message)
            null
        }
    }

    /**
     * userId is used only when positive, otherwise the signed-in user's id is sent, and month
     * travels under the key "date".
     */
    suspend fun getAttendanceList(userId: Long, month: String, bookId: Long? = null): List<AttendanceRecord> {
        val params = buildBookRequest(bookId, userId) ?: return emptyList()
        return try {
            val res = httpManager.post<Map<String, Any?>>("attendance/get/records", params + ("date" to month))
            // Because asRecordList also wraps a single object, a response whose data is one record
            // map still yields a one-element list.
            if (responseCode(res) == 200) asRecordList(res["data"]).map { it.toAttendanceRecord() } else emptyList()
        } catch (e: Exception) {
            logger.warn("[AttendanceService] getAttendanceList error", e.message)
            emptyList()
        }
    }

    /**
     * One default instance serves as the result for every failure path, so callers never have to
     * handle null.
     */
    suspend fun getAttendanceStats(userId: Long, month: String, bookId: Long? = null): AttendanceStats {
        val default = AttendanceStats()
        val params = buildBookRequest(bookId, userId) ?: return default
        return try {
            val res = httpManager.post<Map<String, Any?>>("attendance/get/statisticsData", params + ("date" to month))
            // The elvis binds inside the success branch, so a 200 response whose data is missing
            // or not a map also yields the default.
            if (responseCode(res) == 200) res.mapValue("data")?.toAttendanceStats() ?: default else default
        } catch (e: Exception) {
            logger.warn("[AttendanceService] getAttendanceStats error", e.message)
            default
        }
    }

    suspend fun getTodayRecord(bookId: Long? = null): AttendanceRecord? {
        val params = buildBookRequest(bookId) ?: return null
        return try {
            // Posts to the same endpoint as getStatus; this method maps data into an
            // AttendanceRecord while getStatus returns the raw map.
            val res = httpManager.post<Map<String, Any?>>("attendance/get/status", params)
            if (responseCode(res) == 200) res.mapValue("data")?.toAttendanceRecord() else null
        } catch (e: Exception) {
            logger.warn("[AttendanceService] getTodayRecord error", e.message)
            null
        }
    }

    suspend fun getStatus(bookId: Long? = null): Map<String, Any?>? {
        val params = buildBookRequest(bookId) ?: return null
        return postDataMap("attendance/get/status", params)
    }

    suspend fun getClockDates(date: String, bookId: Long? = null, userId: Long? = null): List<Map<String, Any?>> {
        val params = buildBookRequest(bookId, userId) ?: return emptyList()
        return postDataList("attendance/get/clockDates", params + ("date" to date))
    }

    suspend fun getStatisticsData(date: String, bookId: Long? = null, userId: Long? = null): Map<String, Any?>? {
        val params = buildBookRequest(bookId, userId) ?: return null
        return postDataMap("attendance/get/statisticsData", params + ("date" to date))
    }

    suspend fun getStatisticsDetails(date: String, type: String, bookId: Long? = null, userId: Long? = null): List<Map<String, Any?>> {
        val params = buildBookRequest(bookId, userId) ?: return emptyList()
        return postDataList("attendance/get/statisticsDetails", params + mapOf("date" to date, "type" to type))
    }

    suspend fun getRecord(id: Long, type: String, subject: String, bookId: Long? = null, userId: Long? = null): Map<String, Any?>? {
        val params = buildBookRequest(bookId, userId) ?: return null
        // Uses the same endpoint as getAttendanceList, but sends id, type and subject instead of a
        // month and returns the raw data map.
        return postDataMap("attendance/get/records", params + mapOf("id" to id, "type" to type, "subject" to subject))
    }

    suspend fun clockIn(location: String): Boolean = clock(AttendanceClockRequest(location = location))

    suspend fun clockOut(location: String): Boolean = clock(AttendanceClockRequest(location = location))

    /**
     * The Boolean does not tell which case failed: no user or book, a non-200 code and a caught
     * exception all return false.
     */
    suspend fun clock(request: AttendanceClockRequest): Boolean {
        val params = buildClockParams(request) ?: return false
        return postSuccess("attendance/clock", params)
    }

    /**
     * Sends exactly the same parameters as clock and differs only in the endpoint.
     */
    suspend fun routeClock(request: AttendanceClockRequest): Boolean {
        val params = buildClockParams(request) ?: return false
        return postSuccess("attendance/routeClock", params)
    }

    suspend fun patchClock(request: AttendancePatchClockRequest): Boolean {
        // The request's bookId and userId pass through buildBookRequest, so non-positive values
        // fall back to the current ones.
        val params = buildBookRequest(request.bookId, request.userId) ?: return false
        // The server expects the short subject label for re-clock requests
        val subject = if (request.subject == "申请重打") "重打" else request.subject
        return postSuccess(
            "attendance/patch/clock",
            params + mapOf(
                "subject" to subject,
                "date" to request.date,
                "type" to request.type,
                "location" to request.location,
                "img" to request.img,
                "remarks" to request.remarks
            )
        )
    }

    /**
     * Null img or remarks are kept as entries with null values, since the map type allows them.
     */
    private fun buildClockParams(request: AttendanceClockRequest): Map<String, Any?>? {
        val params = buildBookRequest(request.bookId, request.userId) ?: return null
        return params + mapOf(
            "location" to request.location,
            "img" to request.img,
            "remarks" to request.remarks
        )
    }

    // Non-positive ids fall back to the current user and book; returns null if either is still unset
    private fun buildBookRequest(bookId: Long? = null, userIdOverride: Long? = null): Map<String, Any>? {
        // Example: userIdOverride 0 is dropped by takeIf, so the id comes from userService; if
        // that id is also 0, the check below returns null and the caller returns its empty result.
        val userId = userIdOverride?.takeIf { it > 0 } ?: userService.getUser().userId
        val actualBookId = bookId?.takeIf { it > 0 } ?: bookService.getBookId()
        if (userId <= 0 || actualBookId <= 0) return null
        return mapOf(
            "userId" to userId,
            "bookId" to actualBookId
        )
    }

    /**
     * Only the response code matters here; the body is discarded.
     */
    private suspend fun postSuccess(url: String, params: Map<String, Any?>): Boolean {
        return try {
            responseCode(httpManager.post(url, params)) == 200
        } catch (e: Exception) {
            logger.warn("[AttendanceService] $url error", e.message)
            false
        }
    }

    /**
     * Returns data only through mapValue, so a non-map payload yields null just as a failed call
     * does.
     */
    private suspend fun postDataMap(url: String, params: Map<String, Any?>): Map<String, Any?>? {
        return try {
            val res = httpManager.post<Map<String, Any?>>(url, params)
            if (responseCode(res) == 200) res.mapValue("data") else null
        } catch (e: Exception) {
            logger.warn("[AttendanceService] $url error", e.message)
            null
        }
    }

    private suspend fun postDataList(url: String, params: Map<String, Any?>): List<Map<String, Any?>> {
        return try {
            val res = httpManager.post<Map<String, Any?>>(url, params)
            if (responseCode(res) == 200) asRecordList(res["data"]) else emptyList()
        } catch (e: Exception) {
            logger.warn("[AttendanceService] $url error", e.message)
            emptyList()
        }
    }
}

val attendanceService: AttendanceService = AttendanceService.getInstance()

/**
 * Accepts both a response that nests the fields under "setting" and one that carries them
 * directly.
 */
internal fun Map<String, Any?>.toAttendanceSettingData(): AttendanceSetting {
    val setting = mapValue("setting")
    return (setting ?: this).toAttendanceSetting()
}

private fun Map<String, Any?>.toAttendanceSetting(): AttendanceSetting {
    // Missing sections become empty maps, so every nested field falls back to the default of its
    // asX helper instead of failing.
    val group = mapValue("group") ?: emptyMap()
    val workTime = group.mapValue("workTime") ?: emptyMap()
    val outSetting = mapValue("outSetting") ?: emptyMap()
    val ruleSetting = mapValue("ruleSetting") ?: emptyMap()
    return AttendanceSetting(
        status = asString(this["status"], "关闭"),
        groupId = asLong(this["groupId"]),
        group = AttendanceGroup(
            name = asString(group["name"]),
            exclude = asLongList(group["exclude"]),
            attendanceType = asString(group["attendanceType"]),
            workTime = AttendanceWorkTime(
                week = asStringList(workTime["week"]),
                start = asString(workTime["start"]),
                end = asString(workTime["end"]),
            ),
            clockType = asString(group["clockType"]),
            addressList = asRecordList(group["addressList"]).map { it.toAttendanceAddress() },
        ),
        outSetting = AttendanceOutSetting(
            status = asBoolean(outSetting["status"], false),
            ifTakephoto = asBoolean(outSetting["ifTakephoto"], false),
            ifRemarks = asBoolean(outSetting["ifRemarks"], false),
        ),
        ruleSetting = AttendanceRuleSetting(
            ifTakephoto = asBoolean(ruleSetting["ifTakephoto"], false),
            lateType = asString(ruleSetting["lateType"]),
            absentType = asString(ruleSetting["absentType"]),
            specialDate = asStringList(ruleSetting["specialDate"]),
        ),
    )
}

private fun Map<String, Any?>.toAttendanceAddress(): AttendanceAddress {
    val location = mapValue("location") ?: emptyMap()
    // The address map may hold coordinates in a nested "location" map; without one, coordinates
    // are read from the same map as the address text.
    val locationInfoSource = location.mapValue("location") ?: location
    return AttendanceAddress(
        around = asInt(this["around"]),
        location = AttendanceLocation(
            address = asString(location["address"]),
            location = locationInfoSource.toAttendanceLocationInfo(),
        ),
    )
}

private fun Map<String, Any?>.toAttendanceLocationInfo(): AttendanceLocationInfo {
    return AttendanceLocationInfo(
        lng = asDouble(this["lng"], asDouble(this["longitude"])),
        lat = asDouble(this["lat"], asDouble(this["latitude"])),
        title = asString(this["title"]),
        address = asString(this["address"]),
    )
}

/**
 * A missing clockIn or clockOut section yields a setting with status false and the helpers'
 * default strings.
 */
internal fun Map<String, Any?>.toAttendanceMySetting(): AttendanceMySetting {
    return AttendanceMySetting(
        clockIn = (mapValue("clockIn") ?: emptyMap()).toClockSetting(),
        clockOut = (mapValue("clockOut") ?: emptyMap()).toClockSetting(),
    )
}

private fun Map<String, Any?>.toClockSetting(): AttendanceClockSetting {
    return AttendanceClockSetting(
        status = asBoolean(this["status"], false),
        type = asString(this["type"]),
        time = asString(this["time"]),
    )
}

/**
 * Each field takes the first usable value among its alternate keys, e.g. {"id":5} gives recordId
 * 5, and raw keeps the whole map for fields not mapped here.
 */
internal fun Map<String, Any?>.toAttendanceRecord(): AttendanceRecord {
    return AttendanceRecord(
        recordId = firstLong("recordId", "id"),
        userId = firstLong("userId", "uid"),
        userName = firstString("userName", "name", "nickname"),
        date = firstString("date", "day"),
        clockInTime = firstString("clockInTime", "clockIn", "inTime"),
        clockOutTime = firstString("clockOutTime", "clockOut", "outTime"),
        status = asString(this["status"]),
        location = asString(this["location"]),
        remark = firstString("remark", "remarks"),
        raw = this,
    )
}

/**
 * Every count falls back to 0 when none of its keys yields a value.
 */
internal fun Map<String, Any?>.toAttendanceStats(): AttendanceStats {
    return AttendanceStats(
        totalDays = firstInt("totalDays", "total"),
        normalDays = firstInt("normalDays", "normal"),
        lateDays = firstInt("lateDays", "late"),
        earlyLeaveDays = firstInt("earlyLeaveDays", "earlyLeave"),
        absentDays = firstInt("absentDays", "absent"),
        raw = this,
    )
}

/**
 * Returns the first non-blank asString result in key order, or an empty string when every key is
 * blank or absent.
 */
private fun Map<String, Any?>.firstString(vararg keys: String): String {
    for (key in keys) {
        val value = asString(this[key])
        if (value.isNotBlank()) return value
    }
    return ""
}

// Long.MIN_VALUE marks a missing or unparsable value so the next key is tried.
private fun Map<String, Any?>.firstLong(vararg keys: String): Long {
    // Returns 0 when no key yields a value.
    for (key in keys) {
        val value = asLong(this[key], Long.MIN_VALUE)
        if (value != Long.MIN_VALUE) return value
    }
    return 0L
}

/**
 * Same search as firstLong, with Int.MIN_VALUE as the marker and 0 as the final fallback.
 */
private fun Map<String, Any?>.firstInt(vararg keys: String): Int {
    for (key in keys) {
        val value = asInt(this[key], Int.MIN_VALUE)
        if (value != Int.MIN_VALUE) return value
    }
    return 0
}

/**
 * Accepts a list, a JSONArray, JSON array text or a single map or object, which becomes a
 * one-element list; elements that asMap rejects are dropped, and text that is not a valid JSON
 * array gives an empty list.
 */
internal fun asRecordList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { item -> asMap(item) }
        is JSONArray -> (0 until value.length()).mapNotNull { index -> asMap(value.opt(index)) }
        is String -> runCatching { asRecordList(JSONArray(value)) }.getOrElse { emptyList() }
        is Map<*, *> -> listOfNotNull(asMap(value))
        is JSONObject -> listOf(value.toMap())
        else -> emptyList()
    }
}

/**
 * linkedMapOf keeps the object's key iteration order, and each value is normalised recursively so
 * nested objects and arrays become plain maps and lists.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = opt(key).normalizeJsonValue()
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    val result = mutableListOf<Any?>()
    for (index in 0 until length()) {
        result += opt(index).normalizeJsonValue()
    }
    return result
}

private fun Any?.normalizeJsonValue(): Any? {
    return when (this) {
        // JSONObject.NULL is a non-null sentinel object in org.json; turning it into null lets the
        // asX helpers treat it as absent.
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

/**
 * Booleans map to 1.0 or 0.0, while unparsable strings and other types give defaultValue.
 */
private fun asDouble(value: Any?, defaultValue: Double = 0.0): Double {
    return when (value) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull() ?: defaultValue
        is Boolean -> if (value) 1.0 else 0.0
        else -> defaultValue
    }
}

/**
 * Text is parsed as a JSON array first and otherwise split on commas, e.g. "a, b,,c" gives [a, b,
 * c]; null elements are dropped and other elements use toString.
 */
private fun asStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> -> value.mapNotNull { it?.toString() }
        is JSONArray -> value.toListValue().mapNotNull { it?.toString() }
        is String -> runCatching {
            JSONArray(value).toListValue().mapNotNull { it?.toString() }
        }.getOrElse { value.split(',').map { it.trim() }.filter { it.isNotEmpty() } }
        else -> emptyList()
    }
}

/**
 * The list and JSON paths keep only values whose asLong result is above 0, but the comma fallback
 * keeps any parsable long, e.g. "3,-1,x" gives [3, -1]; a lone "5" fails JSON parsing and yields
 * [5].
 */
private fun asLongList(value: Any?): List<Long> {
    return when (value) {
        is List<*> -> value.mapNotNull { asLong(it).takeIf { item -> item > 0L } }
        is JSONArray -> value.toListValue().mapNotNull { asLong(it).takeIf { item -> item > 0L } }
        is String -> runCatching {
            JSONArray(value).toListValue().mapNotNull { asLong(it).takeIf { item -> item > 0L } }
        }.getOrElse { value.split(',').mapNotNull { it.trim().toLongOrNull() } }
        else -> emptyList()
    }
}
