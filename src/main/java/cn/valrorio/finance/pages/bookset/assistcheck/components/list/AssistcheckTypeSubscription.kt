/*
 * Suspending handler that waits 200 ms, raises the refresh signal by one, and then reloads the
 * tabs for userId and bsId. The reload writes the results into tabs and activeTabIndex.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.list

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class AssistcheckTypeSubscription(
    private val refreshSignal: MutableIntState,
    private val userId: Long,
    private val logger: Logger,
    private val bsId: MutableState<Long>,
    private val tabs: MutableState<List<AssistcheckTypeItem>>,
    private val activeTabIndex: MutableIntState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(200L)
        // Here the refresh is signalled before the tabs are reloaded, the reverse of the modify
        // handler's order; the loader starts only after the increment is written.
        setComponentsListRefreshSignal(
            state = refreshSignal,
            value = componentsListRefreshSignal(refreshSignal) + 1,
        )
        // bsId is handed over as the MutableState itself rather than a value read here.
        componentsListLoadTabs(
            userId = userId,
            logger = logger,
            bsId = bsId,
            tabs = tabs,
            activeTabIndex = activeTabIndex,
        )
    }
}
