/*
 * Forwards an observer notification to getCustomItems so the list is fetched again. Every argument
 * is a MutableState holder, so the callee receives the live state rather than copies of its
 * values.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

// 收到通知时重新拉取列表。
suspend fun bookCommonCustomObserver(
    logger: Logger,
    //类型
    type: MutableState<String>,
    //列表标题
    title: MutableState<String>,
    placeholder: MutableState<String>,
    book: MutableState<CustomItemsBookInfo>,
    customItems: MutableState<List<CustomItemsOption>>,
    //当前选中
    curItem: MutableState<String>,
    //当前选中
    curItemId: MutableState<Long>,
    event: MutableState<String>,
    name: MutableState<String>,
    // 搜索关键字
    search: MutableState<String>,
) {
    // The named arguments matter because type, title, placeholder, event, name and search are all
    // MutableState<String>, and swapping two of them would still compile.
    getCustomItems(
        logger = logger,
        type = type,
        title = title,
        placeholder = placeholder,
        book = book,
        customItems = customItems,
        curItem = curItem,
        curItemId = curItemId,
        event = event,
        name = name,
        search = search,
    )
}
