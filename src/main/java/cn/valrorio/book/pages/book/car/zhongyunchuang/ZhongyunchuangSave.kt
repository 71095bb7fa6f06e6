/*
 * Posts a bill's zhongyunchuang data, converted with toPayload, with the runtime user id and book
 * id, and returns the server's response map.
 */
package cn.valrorio.book.pages.book.car.zhongyunchuang

import cn.valrorio.common.models.ZhongyunchuangInfo
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

suspend fun saveZhongyunchuang(bookId: Long, billId: Long, next: ZhongyunchuangInfo): Map<String, Any?> {
    return httpManager.post(
        "bill/modify/zhongyunchuang", mapOf(
            "userId" to userService.runtimeUserId,
            "bookId" to bookId,
            "billId" to billId,
            "zhongyunchuang" to next.toPayload(),
        )
    )
}
