/*
 * Adapts brand switching to a plain function value: each call forwards the chosen brand to
 * applyBrand, along with the list UI state, reload hook, query parameters, keyword and selected
 * filters captured when the callback was built.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState

import kotlin.jvm.internal.Ref

// 成交客户品牌切换的回调封装。
internal class SuccessBrandCallback(
    private val listUiState: CustomerListUiState,
    private val requestReload: Ref.ObjectRef<((Boolean) -> Unit)?>,
    private val param: MutableState<SuccessParam>,
    private val keyword: MutableState<String>,
    private val selectedList: MutableState<List<SuccessSelectedFilterItem>>,
) : (SuccessBrandInfo) -> Unit {
    /**
     * The reload hook is passed as the Ref itself, so applyBrand can reach a hook that was
     * assigned after this callback was built.
     */
    override fun invoke(brand: SuccessBrandInfo) {
        applyBrand(listUiState, requestReload, param, keyword, selectedList, brand)
    }
}
