/*
 * Refetches the list when a subscription callback fires. It uses the same getCustomItems call as
 * the observer path, so both paths update the same state holders in the same way.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

// 订阅回调时重新拉取列表。
suspend fun bookCommonCustomSubscription(
    logger: Logger,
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
    // Each argument is passed by name and unchanged. Because the String states share a type,
    // naming them keeps a reordering from silently mixing up title, placeholder or search.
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
