/*
 * Handles the refuse submit by passing every list, paging, filter, loading and button state
 * holder, plus the return key and back callback, to submitApproval in the same order with false
 * added last.
 */
package cn.valrorio.book.pages.book.shenpi.select

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Returns whatever submitApproval returns, and must be called from a coroutine or another suspend
 * function.
 */
suspend fun onRefuseClickSubmit(
    list: MutableState<List<SelectListItem>>,
    param: MutableState<SelectParam>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    condition: MutableState<SelectCondition>,
    loading: MutableState<Boolean>,
    currentBookPerson: MutableState<SelectPerson>,
    isManager: MutableState<Boolean>,
    startButtonText: MutableState<String>,
    endButtonText: MutableState<String>,
    allSelected: MutableState<Boolean>,
    returnStateKey: String,
    currentOnBack: State<() -> Unit>
) = submitApproval(
    list,
    param,
    refreshing,
    loadingMore,
    condition,
    loading,
    currentBookPerson,
    isManager,
    startButtonText,
    endButtonText,
    allSelected,
    returnStateKey,
    currentOnBack,
    false
)
