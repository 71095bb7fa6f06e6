/*
 * Posts the current detection item with user, book and bill ids and returns the response as a map.
 * The endpoint comes from detectionApi, given the flag and both path variants. The item is built
 * by toRequestPayload using the page type, and the type is also sent on its own.
 */
package cn.valrorio.book.pages.book.car.detection.items

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.car.detection.detectionApi
import cn.valrorio.core.services.getHttpManager

internal suspend fun saveInfoRequest(
    isZhongyunchuang: Boolean,
    userId: Long,
    state: MutableState<ItemsPageState>
): Map<String, Any> {
    return getHttpManager().post(
        detectionApi(isZhongyunchuang, "bill/modify/detectionItem", "zhongyunchuang/modify/detectionItem"),
        mapOf(
            "userId" to userId,
            "bookId" to state.value.book.bookId,
            "billId" to state.value.billId,
            "item" to toRequestPayload(state.value.item, state.value.type),
            "type" to state.value.type
        )
    )
}
