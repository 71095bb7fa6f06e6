/*
 * Sends one suspend POST with the user and book ids to the daily-statistics status endpoint
 * through the shared httpManager.
 */
package cn.valrorio.book.pages.book.statistics.account

import cn.valrorio.core.services.httpManager

internal class AccountDetailStatusRequest(val userId: Long, val bookId: Long) {
    suspend operator fun invoke() = httpManager.post(
        "accountBook/get/statDaily/status",
        mapOf("userId" to userId, "bookId" to bookId),
    )
}
