package cn.valrorio.book.services

import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

class AttendanceService private constructor() {

    private val logger = Logger("AttendanceService")

    companion object {
        @Volatile
        private var instance: AttendanceService? = null
        // Double-checked locking: the volatile field lets threads skip the lock once set, and the
        // second null check inside the lock stops two threads from each creating an instance.
        fun getInstance(): AttendanceService =
            instance ?: synchronized(this) { instance ?: AttendanceService().also { instance = it } }
    }

    suspend fun getSetting(bookId: Long? = null, groupId: Long = 0L): AttendanceSetting? {
        val params = buildBookRequest(bookId) ?: return null
        return try {
            // groupId defaults to 0 and is always sent, even when the caller does not supply one.
            val res = httpManager.post("attendance/get/setting", params + ("groupId" to groupId))
            if (responseCode(res) == 200) res.mapValue("data")?.toAttendanceSettingData() else null
        } catch (e: Exception) {
            logger.warn("[AttendanceService] getSetting error", e.message)
            null
        }
    }

    suspend fun getMySetting(bookId: Long? = null): AttendanceMySetting? {
        val params = buildBookRequest(bookId) ?: return null
        return try {
            val res = httpManager.post("attendance/get/mySetting", params)
            if (responseCode(res) == 200) res.mapValue("data")?.toAttendanceMySetting() else null
        } catch (e: Exception) {
            logger.warn("[AttendanceService] getMySetting error", e.message)
            null
        }
    }

    suspend fun getAttendanceList(userId: Long, month: String, bookId: Long? = null): List<AttendanceRecord> {
        val params = buildBookRequest(bookId, userId) ?: return emptyList()
        return try {
            val res = httpManager.post("attendance/get/records", params + ("date" to month))
            // A missing or non-list "data" on a 200 response depends on asRecordList; any
            // exception here is caught below and turns into an empty list.
            if (responseCode(res) == 200) res["data"].asRecordList().map { it.toAttendanceRecord() } else emptyList()
        } catch (e: Exception) {
            logger.warn("[AttendanceService] getAttendanceList error", e.message)
            emptyList()
        }
    }

    suspend fun getAttendanceStats(userId: Long, month: String, bookId: Long? = null): AttendanceStats {
        // Built once so the early return, the non-200 path and the exception path all share the
        // same empty stats.
        val default = AttendanceStats()
        val params = buildBookRequest(bookId, userId) ?: return default
        return try {
            val res = httpManager.post("attendance/get/statisticsData", params + ("date" to month))
            // A 200 response with no "data" map still yields the default stats, so callers always
            // get a non-null value.
            if (responseCode(res) == 200) res.mapValue("data")?.toAttendanceStats() ?: default else default
        } catch (e: Exception) {
            logger.warn("[AttendanceService] getAttendanceStats error", e.message)
            default
        }
    }

    /**
     * Uses the same status endpoint as getStatus but converts the data into a record instead of
     * returning the raw map.
     */
    suspend fun getTodayRecord(bookId: Long? = null): AttendanceRecord? {
        val params = buildBookRequest(bookId) ?: return null
        return try {
            val res = httpManager.post("attendance/get/status", params)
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

    /**
     * Shares the records endpoint with getAttendanceList but sends id, type and subject instead of
     * a month.
     */
    suspend fun getRecord(id: Long, type: String, subject: String, bookId: Long? = null, userId: Long? = null): Map<String, Any?>? {
        val params = buildBookRequest(bookId, userId) ?: return null
        return postDataMap("attendance/get/records", params + mapOf("id" to id, "type" to type, "subject" to subject))
    }

    /**
     * Clock-in and clock-out send identical requests to the same endpoint, so the server alone
     * decides which one a call records.
     */
    suspend fun clockIn(location: String): Boolean = clock(AttendanceClockRequest(location = location))

    suspend fun clockOut(location: String): Boolean = clock(AttendanceClockRequest(location = location))

    suspend fun clock(request: AttendanceClockRequest): Boolean {
        val params = buildClockParams(request) ?: return false
        return postSuccess("attendance/clock", params)
    }

    suspend fun routeClock(request: AttendanceClockRequest): Boolean {
        val params = buildClockParams(request) ?: return false
        return postSuccess("attendance/routeClock", params)
    }

    /**
     * Only the long re-clock label is shortened; any other subject is passed through unchanged.
     */
    suspend fun patchClock(request: AttendancePatchClockRequest): Boolean {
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
     * Null location, img or remarks are still put in the map as keys with null values.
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
        // A non-positive override is treated as absent, so passing 0 or -1 targets the signed-in
        // user rather than sending an invalid id.
        val userId = userIdOverride?.takeIf { it > 0 } ?: userService.getUser().userId
        val actualBookId = bookId?.takeIf { it > 0 } ?: bookService.getBookId()
        // Both ids must end up positive; with no signed-in user or selected book every public call
        // returns its empty value without a network request.
        if (userId <= 0 || actualBookId <= 0) return null
        return mapOf(
            "userId" to userId,
            "bookId" to actualBookId
        )
    }

    /**
     * Success means only that the server answered with code 200; errors are logged and reported as
     * false, never thrown.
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
     * Returns null both on a non-200 code and on failure, so callers cannot tell a missing record
     * from a failed request.
     */
    private suspend fun postDataMap(url: String, params: Map<String, Any?>): Map<String, Any?>? {
        return try {
            val res = httpManager.post(url, params)
            if (responseCode(res) == 200) res.mapValue("data") else null
        } catch (e: Exception) {
            logger.warn("[AttendanceService] $url error", e.message)
            null
        }
    }

    /**
     * Any failure or non-200 code gives an empty list, which looks the same as a month with no
     * entries.
     */
    private suspend fun postDataList(url: String, params: Map<String, Any?>): List<Map<String, Any?>> {
        return try {
            val res = httpManager.post(url, params)
            if (responseCode(res) == 200) res["data"].asRecordList() else emptyList()
        } catch (e: Exception) {
            logger.warn("[AttendanceService] $url error", e.message)
            emptyList()
        }
    }
}
