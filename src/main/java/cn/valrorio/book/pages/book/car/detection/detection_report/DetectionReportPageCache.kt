/*
 * Keeps in-memory copies of report card lists and report info snapshots for each book and bill
 * pair, in two separate maps that share the same 16-entry cap. Each write moves its entry to the
 * newest position, so eviction drops the entry written longest ago, while reads leave the order
 * unchanged.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report

import java.util.LinkedHashMap

object DetectionReportPageCache {
    private const val MAX_CACHE_SIZE = 16

    private val reportLists = LinkedHashMap<String, List<DetectionReportCardData>>()
    private val detectionInfos = LinkedHashMap<String, DetectionReportInfoSnapshot>()

    /**
     * For example, bookId 5 and billId 12 give the key "5:12".
     */
    private fun key(bookId: Long, billId: Long): String = "$bookId:$billId"

    fun getReports(bookId: Long, billId: Long): List<DetectionReportCardData>? {
        return reportLists[key(bookId, billId)]
    }

    fun putReports(bookId: Long, billId: Long, reports: List<DetectionReportCardData>) {
        // Ids of zero or below are never stored, so gets for them return null.
        if (bookId <= 0L || billId <= 0L) return
        val cacheKey = key(bookId, billId)
        // Removing first moves an existing key to the end, because plain reassignment keeps its
        // old insertion position.
        reportLists.remove(cacheKey)
        reportLists[cacheKey] = reports
        // Drop the oldest entries once the cache exceeds its limit
        while (reportLists.size > MAX_CACHE_SIZE) {
            val eldest = reportLists.keys.firstOrNull() ?: break
            reportLists.remove(eldest)
        }
    }

    fun getInfo(bookId: Long, billId: Long): DetectionReportInfoSnapshot? {
        return detectionInfos[key(bookId, billId)]
    }

    fun putInfo(bookId: Long, billId: Long, state: DetectionReportPageState) {
        if (bookId <= 0L || billId <= 0L) return
        val cacheKey = key(bookId, billId)
        detectionInfos.remove(cacheKey)
        // Only these four fields of the page state are copied into the snapshot.
        detectionInfos[cacheKey] = DetectionReportInfoSnapshot(
            info = state.info,
            skeletonList = state.skeletonList,
            waterList = state.waterList,
            fireList = state.fireList,
        )
        // Drop the oldest entries once the cache exceeds its limit
        while (detectionInfos.size > MAX_CACHE_SIZE) {
            val eldest = detectionInfos.keys.firstOrNull() ?: break
            detectionInfos.remove(eldest)
        }
    }
}
