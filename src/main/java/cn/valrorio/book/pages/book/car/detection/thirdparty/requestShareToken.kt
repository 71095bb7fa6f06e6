/*
 * Asks for a detection share token and returns the raw response map. The user, bill, report id and
 * chosen share items are sent as request params, and each value is read through the thirdpartyPage
 * helpers.
 */
package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager

private suspend fun requestShareToken(
    billIdState: MutableState<Long>,
    reportState: MutableState<ThirdpartyReport>,
    shareItemsState: MutableState<List<String>>,
): Map<String, Any?> {
    return httpManager.post(
        api = "bill/get/share/detectionToken",
        params =
            mapOf(
                "userId" to thirdpartyPageCurrentUserId(),
                "billId" to thirdpartyPageBillId(billIdState),
                "id" to thirdpartyPageReport(reportState).reportId,
                "items" to thirdpartyPageShareItems(shareItemsState),
            ),
    )
}
