/*
 * Suspends while it posts the user and book ids to fetch pay types; the declared return type fixes
 * post's result as Map<String, Any?>.
 */
package cn.valrorio.book.pages.book.manage.export.investment

import cn.valrorio.core.services.httpManager

internal suspend fun requestPayTypes(userId: Long, targetBookId: Long): Map<String, Any?> {
    return httpManager.post(
        "accountBook/get/payTypes",
        mapOf("userId" to userId, "bookId" to targetBookId)
    )
}
