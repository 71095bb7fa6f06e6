/*
 * Requests a share token for this bill, sending the current user id and the share items, and
 * returns the response as a map.
 */
package cn.valrorio.book.pages.book.car.mileagerecord

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

/**
 * The items are read when the request body is built, so later changes to the holder do not affect
 * a request already sent.
 */
internal suspend fun requestShareToken(pageParams: MileagerecordPageParams, shareItemsDelegate: MutableState<List<String>>) = httpManager.post<Map<String, Any?>>(
    "bill/get/share/mileagerecordToken",
    mapOf<String, Any>(
        "userId" to userService.user.userId,
        "billId" to pageParams.billId,
        // Falls back to the default items when nothing is selected
        "items" to readShareItems(shareItemsDelegate).ifEmpty { defaultShareItems() }
    )
)
