/*
 * Handles a tap on a custom item by passing the coroutine scope, the busy flag, the auth refresh
 * time, the latest navigation callback and the list state to onCustom.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

// 点击自定义项时执行 onCustom。
suspend fun bookCommonCustomOnCustom(
    scope: CoroutineScope,
    logger: Logger,
    customNavBusy: MutableState<Boolean>,
    book: MutableState<CustomItemsBookInfo>,
    //认证刷新时间
    lastAuthRefreshTime: MutableState<Long>,
    //类型
    type: MutableState<String>,
    latestOnNavigate: State<(path: String, query: Map<String, Any?>) -> Unit>,
    //列表标题
    title: MutableState<String>,
    parent: MutableState<String>,
    customItems: MutableState<List<CustomItemsOption>>,
) {
    // These arguments are positional, so their order must match onCustom's parameters exactly.
    // type, title and parent are all MutableState<String>, so a swap among them would compile
    // without error.
    onCustom(
        scope,
        logger,
        customNavBusy,
        book,
        lastAuthRefreshTime,
        type,
        latestOnNavigate,
        title,
        parent,
        customItems,
    )
}
