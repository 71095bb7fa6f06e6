package cn.valrorio.book.pages.book.customer.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.BillDetail

/**
 * 打开成员选择页。
 *
 * @property memberCallbackId 成员选择结果回调 ID
 * @property formAlarmMembers 当前表单的提醒成员列表
 * @property customer 客户详情状态
 * @property bookId 当前车书 ID
 * @property childNavigationPending 子页面跳转进行中状态
 * @property skipReloadOnNextResume 下次恢复时是否跳过重新加载
 * @property pageStateKey 当前页面状态键
 * @property buyFormScrollState 购车表单滚动状态
 * @property formInterestedCars 当前表单的意向车列表
 * @property isCreate 是否为新建模式
 * @property delList 删除列表
 * @property failList 失败列表
 * @property currentTab 当前 Tab 索引
 * @property buyFormExpanded 购车表单展开状态
 * @property formSellBill 售出账单状态
 * @property latestOnNavigate 最新导航回调
 */
class OpenMemberSelector(
    private val memberCallbackId: String,
    private val formAlarmMembers: MutableState<List<Map<String, Any?>>>,
    private val customer: MutableState<Map<String, Any?>?>,
    private val bookId: MutableState<Long>,
    private val childNavigationPending: MutableState<Boolean>,
    private val skipReloadOnNextResume: MutableState<Boolean>,
    private val pageStateKey: String,
    private val buyFormScrollState: ScrollState,
    private val formInterestedCars: MutableState<List<Map<String, Any?>>>,
    private val isCreate: MutableState<Boolean>,
    private val delList: MutableState<List<Map<String, Any?>>>,
    private val failList: MutableState<List<Map<String, Any?>>>,
    private val currentTab: MutableIntState,
    private val buyFormExpanded: MutableState<Boolean>,
    private val formSellBill: MutableState<BillDetail>,
    private val latestOnNavigate: State<((String, Map<String, Any?>) -> Unit)?>
) : () -> Unit {
    /**
     * The callback ID, the alarm member list and the page state are all passed, so the helper can
     * save form state before leaving and match the returned members by ID.
     */
    override fun invoke() {
        // Many arguments share the type MutableState of a list of maps (alarm members, interested
        // cars, the delete and fail lists), so a swapped position compiles but sends data to the
        // wrong list; keep the order matching the helper exactly.
        CashbookCustomerCreateCreatePage.openMemberSelector(
            memberCallbackId,
            formAlarmMembers,
            customer,
            bookId,
            childNavigationPending,
            skipReloadOnNextResume,
            pageStateKey,
            buyFormScrollState,
            formInterestedCars,
            isCreate,
            delList,
            failList,
            currentTab,
            buyFormExpanded,
            formSellBill,
            latestOnNavigate
        )
    }
}
