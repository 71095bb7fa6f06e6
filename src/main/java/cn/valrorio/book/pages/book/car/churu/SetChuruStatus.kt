/*
 * Sets the page status by suspending while setChuruStatus runs with the caller's state holders,
 * book, flows and CoroutineScope, adding nothing of its own.
 */
package cn.valrorio.book.pages.book.car.churu

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// 设置页面状态
internal suspend fun runSetChuruStatus(
    closed: MutableState<Boolean>,
    hasTarget: MutableState<Boolean>,
    targetName: MutableState<String>,
    overviewAuth: MutableState<Boolean>,
    book: MutableState<ChuruBookLite?>,
    flows: MutableState<List<ChuruFlow>>,
    scope: CoroutineScope
) {
    // Every parameter, scope included, is passed on unchanged by name.
    setChuruStatus(
        closed = closed,
        hasTarget = hasTarget,
        targetName = targetName,
        overviewAuth = overviewAuth,
        book = book,
        flows = flows,
        scope = scope
    )
}
