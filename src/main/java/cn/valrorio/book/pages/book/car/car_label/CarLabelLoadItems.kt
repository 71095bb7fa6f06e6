/*
 * Loads custom cards and label items for a book, passing the route's selected names and ids to
 * loadLabelItems as the defaults.
 */
package cn.valrorio.book.pages.book.car.car_label

import cn.valrorio.book.services.BookCustomItem

import kotlin.Pair

/**
 * 根据路由中已选标签的名称和 ID 加载自定义卡片与扩展标签列表。
 */
suspend fun loadCarLabelItems(
    resolvedBook: CarLabelBookData,
    nextRoute: CarLabelRouteState
): Pair<List<BookCustomItem>, List<LabelItem>> {
    return loadLabelItems(
        bookId = resolvedBook.bookId,
        defaultCarLabel = nextRoute.selectedNames,
        defaultCarLabelIds = nextRoute.selectedIds
    )
}
