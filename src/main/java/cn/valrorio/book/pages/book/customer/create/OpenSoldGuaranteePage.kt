package cn.valrorio.book.pages.book.customer.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.BillDetail

/**
 * 打开售后保障页面。
 *
 * @property soldGuaranteeCallbackId 售后保障选择结果回调 ID
 * @property formSoldGuarantee 当前表单的售后保障文本
 * @property formSoldGuaranteeId 当前表单的售后保障 ID
 * @property customer 客户详情状态
 * @property bookId 当前车书 ID
 * @property bookRole 当前用户的车书角色
 * @property customerDelEnabled 是否允许删除客户
 * @property bookGetCustomerEnabled 是否允许获取车书客户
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
class OpenSoldGuaranteePage(
    private val soldGuaranteeCallbackId: String,
    private val formSoldGuarantee: MutableState<String>,
    private val formSoldGuaranteeId: MutableState<Long>,
    private val customer: MutableState<Map<String, Any?>?>,
    private val bookId: MutableState<Long>,
    private val bookRole: MutableState<String?>,
    private val customerDelEnabled: MutableState<Boolean>,
    private val bookGetCustomerEnabled: MutableState<Boolean>,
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
     * The callback ID, the guarantee text and ID, and the role and permission flags are passed
     * along with the same page snapshot state, so the target page can be opened with the right
     * access and its result written back.
     */
    override fun invoke() {
        // The order is easy to break: several Boolean states sit next to each other (delete
        // allowed, get customer allowed, navigation pending, skip reload), so a swap compiles
        // silently; the three list states share a type too.
        CashbookCustomerCreateCreatePage.openSoldGuaranteePage(
            soldGuaranteeCallbackId,
            formSoldGuarantee,
            formSoldGuaranteeId,
            customer,
            bookId,
            bookRole,
            customerDelEnabled,
            bookGetCustomerEnabled,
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
