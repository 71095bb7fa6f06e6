/*
 * Adapts sort switching to a plain function value: each call passes the sort key to applySort,
 * along with the captured list state, reload hook reference, parameters, keyword and selected
 * filters.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState

import kotlin.jvm.internal.Ref

// 成交客户排序切换的回调封装。
internal class SuccessSortCallback(
    private val listUiState: CustomerListUiState,
    private val requestReload: Ref.ObjectRef<((Boolean) -> Unit)?>,
    private val param: MutableState<SuccessParam>,
    private val keyword: MutableState<String>,
    private val selectedList: MutableState<List<SuccessSelectedFilterItem>>,
) : (String) -> Unit {
    /**
     * applySort receives the Ref itself rather than its current contents, so it can reach a reload
     * hook that was assigned after this callback was built.
     */
    override fun invoke(sort: String) {
        applySort(listUiState, requestReload, param, keyword, selectedList, sort)
    }
}
