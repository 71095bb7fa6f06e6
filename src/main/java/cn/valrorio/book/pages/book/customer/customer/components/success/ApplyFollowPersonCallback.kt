/*
 * Wraps applyFollowPerson as a one-argument function of the selected person, capturing the list UI
 * state, reload holder, parameters, keyword and selected filters so a picker can report a choice.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState

import kotlin.jvm.internal.Ref

internal class ApplyFollowPersonCallback(
    private val listUiState: CustomerListUiState,
    private val requestReload: Ref.ObjectRef<(Boolean) -> Unit>,
    private val param: MutableState<SuccessParam>,
    private val keyword: MutableState<String>,
    private val selectedList: MutableState<List<SuccessSelectedFilterItem>>
) : (SuccessPersonInfo) -> Unit {
    /**
     * Each call passes the chosen person as the last argument, alongside the same captured state
     * references.
     */
    override fun invoke(selected: SuccessPersonInfo) {
        applyFollowPerson(listUiState, requestReload, param, keyword, selectedList, selected)
    }
}
