package cn.valrorio.book.pages.book.customer.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.BillDetail

/**
 * 跳转子页面。
 *
 * @property childNavigationPending 子页面跳转进行中状态
 * @property skipReloadOnNextResume 下次恢复时是否跳过重新加载
 * @property pageStateKey 当前页面状态键
 * @property buyFormScrollState 购车表单滚动状态
 * @property customer 客户详情状态
 * @property formInterestedCars 意向车列表状态
 * @property isCreate 是否为新建模式
 * @property delList 删除列表状态
 * @property failList 失败列表状态
 * @property currentTab 当前 Tab 索引状态
 * @property buyFormExpanded 购车表单展开状态
 * @property formSellBill 售出账单状态
 * @property latestOnNavigate 最新导航回调状态
 */
class NavigateToChild(
        private val childNavigationPending: MutableState<Boolean>,
        private val skipReloadOnNextResume: MutableState<Boolean>,
        private val pageStateKey: String,
        private val buyFormScrollState: ScrollState,
        private val customer: MutableState<Map<String, Any?>?>,
        private val formInterestedCars: MutableState<List<Map<String, Any?>>>,
        private val isCreate: MutableState<Boolean>,
        private val delList: MutableState<List<Map<String, Any?>>>,
        private val failList: MutableState<List<Map<String, Any?>>>,
        private val currentTab: MutableIntState,
        private val buyFormExpanded: MutableState<Boolean>,
        private val formSellBill: MutableState<BillDetail>,
        private val latestOnNavigate: State<((String, Map<String, Any?>) -> Unit)?>
) : (String, Map<String, Any?>) -> Unit {
    /**
     * This is the shared way into child pages. The route and args from the caller go last, after
     * all page state, so the helper can mark navigation pending and save scroll, tab and form data
     * under pageStateKey before calling the latest navigate callback.
     */
    override fun invoke(route: String, args: Map<String, Any?>) {
        // latestOnNavigate is read through State at call time, not captured once, so a navigate
        // callback swapped in by a later recomposition is still the one used.
        CashbookCustomerCreateCreatePage.navigateToChild(
            childNavigationPending,
            skipReloadOnNextResume,
            pageStateKey,
            buyFormScrollState,
            customer,
            formInterestedCars,
            isCreate,
            delList,
            failList,
            currentTab,
            buyFormExpanded,
            formSellBill,
            latestOnNavigate,
            route,
            args
        )
    }
}
