/*
 * Posts the current user's id to the invoice list endpoint and returns the response map unchanged.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

/**
 * 查询当前用户的发票列表。
 */
internal suspend fun fetchInvoices(): Map<String, Any> {
    return httpManager.post(
        "invoiceBuy/getInvoices",
        mapOf("userId" to userService.getUser().userId)
    )
}
