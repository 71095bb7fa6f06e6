/*
 * Requests one page of tutorials for a user from the server, filtered by the current search text.
 */
package cn.valrorio.user.pages.user.course.course

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

internal suspend fun fetchTutorials(
    userId: Long,
    nextPage: Int,
    search: MutableState<String>
): Map<String, Any?> {
    // Page size is fixed at 50, and search is read only at call time.
    return httpManager.post(
        "app/get/tutorials",
        mapOf(
            "userId" to userId,
            "search" to search.value,
            "currentPage" to nextPage,
            "pageSize" to 50
        )
    )
}
