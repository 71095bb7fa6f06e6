package cn.valrorio.finance.pages.bookset.stat.balance

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.stat.balance.components.item.BalanceItemData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun statBalancePageApplySubject(
    scope: CoroutineScope,
    balanceParam: MutableState<BalanceParam>,
    selectedList: MutableState<List<SelectedItem>>,
    bsId: MutableLongState,
    dates: MutableState<List<String>>,
    subjectItems: MutableState<List<SubjectOption>>,
    balances: MutableState<List<BalanceItemData>>,
    userId: Long,
    logger: Logger,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    type: String,
    option: SubjectOption
) {
    // Only "明细科目" selections are handled; any other type returns before the param or the selected
    // list changes.
    if (type != "明细科目") return
    // Read before the copy below overwrites it, so the reload check compares the old subject with
    // the new one.
    val prev = statBalancePageLambda11(balanceParam).subject
    statBalancePageLambda12(balanceParam, statBalancePageLambda11(balanceParam).copy(subject = option))
    val currentList = statBalancePageLambda17(selectedList)
    // A blank code clears the filter and drops this type's chip. Otherwise the chip is replaced in
    // place, keeping its position, or appended if absent.
    val newList = if (option.code.isNotBlank()) {
        val newItem = SelectedItem(type, option)
        val idx = currentList.indexOfFirst { it.type == type }
        if (idx >= 0) currentList.toMutableList().also { it[idx] = newItem } else currentList + newItem
    } else {
        currentList.filter { it.type != type }
    }
    statBalancePageLambda18(selectedList, newList)
    // Saved before the reload starts, so the selection persists even if loading fails.
    statBalancePageSavePageState(bsId, dates, balanceParam, subjectItems, selectedList, balances)
    // Reload only when the chosen subject actually changed
    if (prev != option) {
        // The apply step returns without waiting for the reload to finish.
        scope.launch {
            statBalancePageLoadList(
                userId = userId,
                logger = logger,
                bsId = bsId,
                isLoading = isLoading,
                isRefreshing = isRefreshing,
                balances = balances,
                balanceParam = balanceParam,
                subjectItems = subjectItems,
                dates = dates,
                selectedList = selectedList,
                showToast = true
            )
        }
    }
}

// 处理 key-value 返回的科目选择事件
private fun statBalancePageHandleSubjectSelection(
    scope: kotlinx.coroutines.CoroutineScope,
    balanceParam: androidx.compose.runtime.MutableState<BalanceParam>,
    selectedList: androidx.compose.runtime.MutableState<List<SelectedItem>>,
    bsId: androidx.compose.runtime.MutableLongState,
    dates: androidx.compose.runtime.MutableState<List<String>>,
    subjectItems: androidx.compose.runtime.MutableState<List<SubjectOption>>,
    balances: androidx.compose.runtime.MutableState<List<BalanceItemData>>,
    userId: Long,
    logger: Logger,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    isRefreshing: androidx.compose.runtime.MutableState<Boolean>,
    data: Any?
) {
    val dataMap = asMap(data)
    // Null or non-map data becomes a default SubjectOption and goes through the same apply path.
    val option = dataMap?.let { toSubjectOption(it) } ?: SubjectOption()
    statBalancePageApplySubject(
        scope = scope,
        balanceParam = balanceParam,
        selectedList = selectedList,
        bsId = bsId,
        dates = dates,
        subjectItems = subjectItems,
        balances = balances,
        userId = userId,
        logger = logger,
        isLoading = isLoading,
        isRefreshing = isRefreshing,
        type = "明细科目",
        option = option
    )
}

private suspend fun statBalancePageLoadDates(
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    isLoading: MutableState<Boolean>,
    dates: MutableState<List<String>>,
    isRefreshing: MutableState<Boolean>,
    balances: MutableState<List<BalanceItemData>>,
    balanceParam: MutableState<BalanceParam>,
    subjectItems: MutableState<List<SubjectOption>>,
    selectedList: MutableState<List<SelectedItem>>,
    onDate: ((String) -> Unit)? = null
) {
    val contextBsId = statBalancePageEnsureContext(bsId)
    // A non-positive user or book set id skips the request without touching isLoading.
    if (userId <= 0 || contextBsId <= 0) return
    statBalancePageLambda24(isLoading, true)
    Uni.showLoading()
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post("finance/voucher/date/get", mapOf(
                "uid" to userId,
                "bsId" to contextBsId
            ))
        }
        Uni.hideLoading()
        val success = responseCode(response) == 200
        if (success) {
            val data = asMap(response["data"])
            val dateList = asStringList(data?.get("dates"))
            statBalancePageLambda9(dates, dateList)
            // The callback receives the last date in the list, or an empty string when there are
            // no dates.
            onDate?.invoke(dateList.lastOrNull() ?: "")
            statBalancePageLoadList(
                userId = userId,
                logger = logger,
                bsId = bsId,
                isLoading = isLoading,
                isRefreshing = isRefreshing,
                balances = balances,
                balanceParam = balanceParam,
                subjectItems = subjectItems,
                dates = dates,
                selectedList = selectedList,
                showToast = false
            )
            // This runs after the list load finishes, so the saved state includes the fetched
            // balances.
            statBalancePageSavePageState(bsId, dates, balanceParam, subjectItems, selectedList, balances)
        } else {
            // A non-200 response only resets isLoading and shows no toast.
            statBalancePageLambda24(isLoading, false)
        }
    } catch (e: Exception) {
        logger.error("[StatBalance] getDate failed", e.message ?: e)
        // The post can throw before the hide call above, so the loader is hidden here too.
        Uni.hideLoading()
        statBalancePageLambda24(isLoading, false)
        Uni.showToast("网络异常，请稍后再试")
    }
}
