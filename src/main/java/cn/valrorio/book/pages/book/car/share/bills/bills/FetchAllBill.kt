/*
 * Posts the request map unchanged to the share allBill endpoint and returns httpManager's result
 * map.
 */
package cn.valrorio.book.pages.book.car.share.bills.bills

import cn.valrorio.core.services.httpManager

internal suspend fun fetchAllBill(request: Map<String, Any>): Map<String, Any> {
    return httpManager.post("stores/share/book/allBill?", request)
}
