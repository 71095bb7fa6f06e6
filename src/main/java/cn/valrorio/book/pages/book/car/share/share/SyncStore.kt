/*
 * Sends one POST request that marks a book as synced with a store, naming the current user, the
 * store id and the book id, and returns the response map as-is.
 */
package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

// Posts the current book's sync status for the given store.
internal suspend fun syncStore(item: ShareStoreItem, book: MutableState<ShareBookItem>): Map<String, Any> {
    // bookId is read from the MutableState when the call runs, so the latest book is sent, and
    // syncType is the same literal on every call.
    return httpManager.post(
        "stores/modify/syncStatus",
        mapOf(
            "userId" to userService.user.userId,
            "storeId" to item.storeId,
            "syncType" to "账本",
            "syncId" to book.value.bookId,
        ),
    )
}
