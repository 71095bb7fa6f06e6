/*
 * Requests a claim settlement share token for the page's bill. It sends the current user id, the
 * bill id and the selected share items, and returns the raw response map.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal suspend fun fetchShareToken(
    pageParams: ClaimSettlementPageParams,
    shareItems: MutableState<List<String>>,
): Map<String, Any?> =
    httpManager.post<Map<String, Any?>>(
        url = "bill/get/share/claimSettlementToken",
        data = mapOf(
            "userId" to userService.getUser().userId,
            "billId" to pageParams.billId,
            "items" to shareItems.value.ifEmpty {
                // An empty selection is replaced by defaultShareItems rather than sent as an empty
                // list.
                defaultShareItems()
            },
        ),
    )
