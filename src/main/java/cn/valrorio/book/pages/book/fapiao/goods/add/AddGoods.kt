/*
 * Sends one goods entry to the server's add endpoint, building the request map from the current
 * values of both states, and returns the reply as a map.
 */
package cn.valrorio.book.pages.book.fapiao.goods.add

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager

suspend fun addGoods(
    userId: Long,
    goods: MutableState<GoodsAddInfo>,
    bookId: MutableLongState
): Map<String, Any> {
    val data = goods.value.requestMap(userId, bookId.longValue)

    return httpManager.post("book/fapiao/addGoods", data)
}
