/*
 * A suspending entry point that passes its logger and states unchanged to reloadItemsFromServer,
 * so it must run inside a coroutine.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

// 重新加载列表项
suspend fun observeReloadItems(
    logger: Logger,
    routeReady: MutableState<Boolean>,
    book: MutableState<CustomEditBook>,
    type: MutableState<String>,
    title: MutableState<String>,
    parent: MutableState<String>,
    customItems: MutableState<List<CustomEditItem>>,
    sortList: MutableState<List<CustomEditItem>>
) {
    // Named arguments keep each state matched to its parameter even if reloadItemsFromServer
    // reorders them.
    reloadItemsFromServer(
        logger = logger,
        routeReady = routeReady,
        book = book,
        type = type,
        title = title,
        parent = parent,
        customItems = customItems,
        sortList = sortList
    )
}
