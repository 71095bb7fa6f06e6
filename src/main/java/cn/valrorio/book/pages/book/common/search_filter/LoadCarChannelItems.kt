/*
 * Suspends to ask bookItemsService for car channel items, reading the book id once per call.
 */
package cn.valrorio.book.pages.book.common.search_filter

import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.bookItemsService

suspend fun loadCarChannelItems(bookIdState: MutableState<Long>) =
    bookItemsService.getCarChannelItems(bookIdState.value)
