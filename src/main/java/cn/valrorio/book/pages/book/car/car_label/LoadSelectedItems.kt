/*
 * Loads custom cards and label items for the selected labels, taking the book id from route state
 * and the names and ids from the pair.
 */
package cn.valrorio.book.pages.book.car.car_label

import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.BookCustomItem

import kotlin.Pair

/**
 * 按当前页面状态加载已选标签对应的自定义卡片与标签展示数据。
 */
suspend fun loadSelectedItems(
    selected: Pair<String, String>,
    routeState: MutableState<CarLabelRouteState>
): Pair<List<BookCustomItem>, List<LabelItem>> {
    val bookId = routeState.value.book.bookId
    // first holds the names and second the ids, each passed through asCsvList.
    return loadLabelItems(
        bookId = bookId,
        defaultCarLabel = selected.first.asCsvList(),
        defaultCarLabelIds = selected.second.asCsvList()
    )
}
