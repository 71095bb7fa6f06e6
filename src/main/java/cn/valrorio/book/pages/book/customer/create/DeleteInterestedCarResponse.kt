/*
 * Posts a delete request for an interested-car entry, built from the current user's id, the given
 * id and the card's target ids, and returns the map that httpManager.post gives back.
 */
package cn.valrorio.book.pages.book.customer.create

import cn.valrorio.book.pages.book.customer.create.components.buy_car.components.BuyCarCardItemData
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

suspend fun deleteInterestedCarResponse(
    id: Long,
    card: BuyCarCardItemData,
): Map<String, Any?>  {
    val parmas: Map<String, Any> = mapOf<String, Any>(
        "userId" to userService.user.userId,
        "id" to id,
        "targetId" to card.targetId,
        "targetCarId" to card.targetCarId
    )

    return httpManager.post("customer/delete/interestedCar", parmas)
}
