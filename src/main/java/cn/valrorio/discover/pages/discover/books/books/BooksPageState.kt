/*
 * Immutable books page state kept in a MutableState and handed to row click handling; every field
 * has a default, so BooksPageState() is valid.
 */
package cn.valrorio.discover.pages.discover.books.books

import cn.valrorio.common.services.BookService

internal data class BooksPageState(
    val type: String = "",
    val event: String = "",
    val url: String = "",
    val excludeIds: List<Long> = emptyList(),
    val currentBookId: Long = 0L,
    val currentUserId: Long = 0L,
    val scene: ShareScene = ShareScene.CarMaintain,
    val channelList: List<BookService.BookServiceBookItem> = emptyList()
)
