/*
 * Refreshes the report page from the server, in an order where local bill fields are synced before
 * any request is made.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report

import androidx.compose.runtime.MutableState

internal suspend fun bookCarDetectionReportObserver(
    shouldRefreshReports: Boolean,
    state: MutableState<DetectionReportPageState>,
    isZhongyunchuang: Boolean,
) {
        // Runs first so the requests below read the synced book and bill ids.
        bookCarDetectionReportPageSyncBillFields(state = state)
        if (shouldRefreshReports) {
            bookCarDetectionReportPageGetReports(
                isZhongyunchuang = isZhongyunchuang,
                state = state,
            )
        }
        // Runs on every call, whatever the refresh flag, with false as its third argument.
        bookCarDetectionReportPageGetInfo(
            isZhongyunchuang = isZhongyunchuang,
            state = state,
            false,
        )
}
