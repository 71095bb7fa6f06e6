package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexSelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexSummaryData
import cn.valrorio.book.services.ComplexCondition
import cn.valrorio.book.services.ComplexQueryParams
import cn.valrorio.book.services.bookComplexBillService
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 按面板 key 缓存的面板状态。
private val complexPanelStateCache = mutableMapOf<Long, ComplexPanelStateCache>()

private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagC(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagC(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagD(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagD(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagE(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagE(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagF(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagF(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagG(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagG(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readTextA(state: MutableState<String>): String = state.value
private fun readTextB(state: MutableState<String>): String = state.value
private fun readTextC(state: MutableState<String>): String = state.value
private fun readTextD(state: MutableState<String>): String = state.value
private fun readCountA(state: MutableIntState): Int = state.intValue
private fun readCountB(state: MutableIntState): Int = state.intValue

private fun billsOf(state: MutableState<List<Bill>>): List<Bill> = state.value

private fun summaryOf(state: MutableState<StatComplexSummaryData>): StatComplexSummaryData = state.value

private fun conditionOf(state: MutableState<ComplexCondition?>): ComplexCondition? = state.value

private fun paramsOf(state: MutableState<ComplexQueryParams>): ComplexQueryParams = state.value

private fun selectedItemsOf(state: MutableState<List<ComplexSelectedTagItem>>): List<ComplexSelectedTagItem> = state.value

// 列表已滚过第一项，或第一项滚动偏移至少 100 时为 true。
private fun isListScrolled(state: LazyListState): Boolean =
    state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset >= 100

/**
 * 把服务层当前的复杂查询参数同步到 Compose 状态，并重新计算胶囊文本。
 */
private fun syncParams(
    paramsState: MutableState<ComplexQueryParams>,
    selectedItemsState: MutableState<List<ComplexSelectedTagItem>>
): ComplexQueryParams {
    val params = bookComplexBillService.getComplexParams()
    setParams(paramsState, params)
    // The tag list is built from the params just written to the state, so the two always match.
    setSelectedItems(selectedItemsState, buildSelectedList(paramsOf(paramsState)))
    return paramsOf(paramsState)
}

/**
 * 通过服务层修改复杂查询参数，并把结果同步到 Compose 状态。
 */
private fun updateComplexParams(
    paramsState: MutableState<ComplexQueryParams>,
    selectedItemsState: MutableState<List<ComplexSelectedTagItem>>,
    transform: ComplexQueryParams.() -> Unit
): ComplexQueryParams {
    val params = bookComplexBillService.updateComplexParams(transform)
    setParams(paramsState, params)
    setSelectedItems(selectedItemsState, buildSelectedList(paramsOf(paramsState)))
    return paramsOf(paramsState)
}

/**
 * 注册一次性事件监听：先解绑同一 key 的旧监听，每次生成唯一事件名，回调触发后自动解绑。
 */
private fun registerCallback(
    callbackMap: MutableMap<String, Pair<String, String>>,
    panelStateKey: Long,
    spmKey: String,
    prefix: String,
    callback: (Any?) -> Unit
): String {
    // Unbind the listener still pending for this spmKey so that each key has at most one live
    // registration.
    val previous = callbackMap[spmKey]
    if (previous != null) {
        EventUtil.off(previous.first, previous.second)
    }

    // The millisecond timestamp makes each event name differ from the one it replaces, so a late
    // event from an old registration cannot reach the new callback.
    val eventName = "statistics_complex_${prefix}_${System.currentTimeMillis()}"
    // Declared before the call so the handler can capture the returned id and unbind itself after
    // it first fires.
    var callbackId = ""
    // The caller's callback runs first, so the cache below stores the parameters as that callback
    // left them.
    callbackId = EventUtil.on(eventName) { data ->
        callback(data)

        // 把最新查询参数写回面板状态缓存。
        val currentParams = bookComplexBillService.getComplexParams()
        val currentCache = complexPanelStateCache[panelStateKey] ?: ComplexPanelStateCache()
        // With initialized set to false, the panel rebuilds itself from these cached params the
        // next time it is shown.
        complexPanelStateCache[panelStateKey] = currentCache.copy(
            params = currentParams,
            selectedItems = buildSelectedList(currentParams),
            initialized = false
        )
        
        EventUtil.off(eventName, callbackId)
        // Remove the map entry only if it still names this event; a newer registration for the
        // same spmKey may already have replaced it.
        val two = callbackMap[spmKey]
        if (two?.first == eventName) {
            callbackMap.remove(spmKey)
        }
    }
    // Recorded so the next registration for this spmKey can unbind this one.
    callbackMap[spmKey] = eventName to callbackId
    return eventName
}

private fun billSelectKey(bill: Bill): Any = complexSelectKey(bill)

// 空回调，忽略全部参数。
private fun ignoredCallback(dummyId: String, dummyValue: Map<*, *>) {}

/**
 * 按查询参数中的全选标记和忽略列表，重新标记每条账单的选中状态。
 */
private fun applyBillSelectedState(
    paramsState: MutableState<ComplexQueryParams>,
    bills: List<Bill>,
    params: ComplexQueryParams = paramsOf(paramsState)
): List<Bill> {
    // A set gives constant-time membership checks for each bill.
    val ignore = params.ignore.toSet()

    return bills.map { bill ->
        val itemKey = complexSelectKey(bill)
        // The meaning of ignore flips with selectAll. With selectAll true and ignore {k2}, bill k1
        // is selected and k2 is not. With selectAll false, only k2 is selected.
        val selected = if (params.selectAll) {
            itemKey !in ignore
        } else {
            itemKey in ignore
        }
        bill.copy(selected = selected)
    }
}

/**
 * 单独刷新摘要区。
 *
 * 只重新获取统计数据并更新摘要，不重新查询账单列表。
 */
private suspend fun refreshSummaryOnly(state: MutableState<StatComplexSummaryData>) {
    // The statistics query runs on the IO dispatcher. setSummary then runs back on the caller's
    // context.
    val statData = withContext(Dispatchers.IO) {
        bookComplexBillService.getComplexStatisticsData()
    }
    setSummary(state, statData.toComplexSummaryData())
}
