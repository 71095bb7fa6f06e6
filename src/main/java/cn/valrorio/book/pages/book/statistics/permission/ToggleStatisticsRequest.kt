/*
 * Posts the contact's userId and the current book id to the statistic permission endpoint. It
 * returns the response map from httpManager.post unchanged.
 */
package cn.valrorio.book.pages.book.statistics.permission

import cn.valrorio.core.services.httpManager

private class ToggleStatisticsRequest(
    private val item: StatisticsPermissionContact,
    private val currentBookId: Long
) {
    suspend operator fun invoke(): Map<String, Any?> {
        return httpManager.post(
            url = "bill/set/statistic/permission",
            data = mapOf(
                "userId" to item.userId,
                "bookId" to currentBookId
            )
        )
    }
}
