/*
 * Posts the contact's userId and the current book id to the detail permission endpoint. It returns
 * the response map from httpManager.post unchanged.
 */
package cn.valrorio.book.pages.book.statistics.permission

import cn.valrorio.core.services.httpManager

private class ToggleBookDetailsRequest(
    private val item: StatisticsPermissionContact,
    private val currentBookId: Long
) {
    suspend operator fun invoke(): Map<String, Any?> {
        return httpManager.post(
            url = "accountBook/set/detail/permission",
            data = mapOf(
                "userId" to item.userId,
                "bookId" to currentBookId
            )
        )
    }
}
