/*
 * Posts the edited mileagerecord text to the modify endpoint along with the current user, bill and
 * book ids, and returns the response parsed as a map.
 */
package cn.valrorio.book.pages.book.car.mileagerecord

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal suspend fun postMileagerecordUpdate(pageParams: MileagerecordPageParams, value: String) = httpManager.post<Map<String, Any?>>(
    "bill/modify/mileagerecord",
    mapOf<String, Any>(
        "userId" to userService.user.userId,
        "billId" to pageParams.billId,
        "bookId" to pageParams.bookId,
        "mileagerecord" to value
    )
)
