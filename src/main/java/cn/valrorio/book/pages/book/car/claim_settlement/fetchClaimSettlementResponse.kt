/*
 * Posts a changed claim settlement value for the page's bill, tagged with the current user id,
 * bill id and book id. It returns the decoded response map as is, and error handling is left to
 * httpManager and the caller.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal suspend fun fetchClaimSettlementResponse(
    pageParams: ClaimSettlementPageParams,
    value: String,
): Map<String, Any?> =
    httpManager.post<Map<String, Any?>>(
        url = "bill/modify/claimSettlement",
        data = mapOf(
            "userId" to userService.getUser().userId,
            "billId" to pageParams.billId,
            "bookId" to pageParams.bookId,
            "claimSettlement" to value,
        ),
    )
