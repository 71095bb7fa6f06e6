/*
 * Builds the same request map as addGoods but posts it to the delete endpoint, returning the
 * server's reply as a map.
 */
package cn.valrorio.book.pages.book.fapiao.goods.add

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager

suspend fun deleteGoods(
    userId: Long,
    goods: MutableState<GoodsAddInfo>,
    bookId: MutableLongState
): Map<String, Any> {
    val data = goods.value.requestMap(userId, bookId.longValue)

    return httpManager.post("book/fapiao/delGoods", data)
}
