/*
 * Posts the current user's id to the invoice purchase endpoint and returns the server's response
 * map.
 */
package cn.valrorio.book.pages.book.fapiao.select

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal suspend fun fetchInvoiceAuth(): Map<String, Any?> {
    return httpManager.post(
        "invoiceBuy/getInvoices",
        mapOf("userId" to userService.user.userId)
    )
}
