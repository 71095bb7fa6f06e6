/*
 * Posts the ordered tab ids, with the context's current user and book ids, to customer/sortTabs
 * and returns the response map.
 */
package cn.valrorio.book.pages.book.customer.customer

import cn.valrorio.core.services.httpManager

internal suspend fun CustomerTabSortContext.sortTabsResponse(ids: List<String>): Map<String, Any> {
    return httpManager.post(
        "customer/sortTabs",
        mapOf(
            "userId" to userId.value,
            "bookId" to book.value.bookId,
            "tabs" to ids
        )
    )
}
