/*
 * Posts a reordered list of detection items for one book and item type to the server and returns
 * the response map unchanged.
 */
package cn.valrorio.book.pages.book.car.detection.sort

import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager
import cn.valrorio.book.pages.book.car.detection.currentUserId

internal suspend fun postDetectionSortOrder(
    items: List<DetectionSortItem>,
    book: MutableState<DetectionSortBook?>,
    type: MutableState<String>
): Map<String, Any?> {
    // The items are sent as detectionSortPageBuildSortPayload output, not as DetectionSortItem
    // objects.
    return httpManager.post(
        "customItem/sort/item2",
        mapOf(
            "userId" to currentUserId(),
            "bookId" to detectionSortPageBook(book).bookId,
            "list" to detectionSortPageBuildSortPayload(items),
            "itemStatus" to "",
            "itemType" to detectionSortPageType(type)
        )
    )
}
