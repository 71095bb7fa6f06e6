/*
 * Suspending handler that waits 200 ms, restores the cached selected tab into activeTabIndex, and
 * then raises refreshSignal by one.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.list

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** 修改核算项目 -> 延迟后恢复缓存中的选中标签，并触发列表刷新。 */
private class AssistcheckModifySubscription(
    private val tabs: MutableState<List<AssistcheckTypeItem>>,
    private val activeTabIndex: MutableIntState,
    private val refreshSignal: MutableIntState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Both later steps run only after this wait, and a scope cancelled during the delay skips
        // them both.
        delay(200L)
        componentsListRestoreActiveTabFromCache(
            tabs = tabs,
            activeTabIndex = activeTabIndex,
        )
        // Read-then-write increment: a signal of 4 becomes 5, so each call leaves a value
        // different from the one before.
        setComponentsListRefreshSignal(
            state = refreshSignal,
            value = componentsListRefreshSignal(refreshSignal) + 1,
        )
    }
}
