/*
 * Closes one sub-item of the current cost. It shows a loading indicator and sends the close
 * request on the IO dispatcher. Only if the request succeeds does it pass every screen state
 * holder to closeVoucherLocal, so the page reflects the closed voucher. The constructor only
 * captures holders and values. Ids and the current cost are read through `.value` inside invoke,
 * so the request uses the state as it is at call time, not at construction.
 */
package cn.valrorio.book.pages.book.car.cost

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.cost.components.CostImageItem
import cn.valrorio.common.components.ApprTimelineFlow
import cn.valrorio.common.models.BillCostSubItem
import cn.valrorio.common.models.CommonCostItem
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Closes the recorded voucher on the server, then updates the local cost state.
class CloseRecordedVoucher(
    private val itemIndex: Int,
    private val item: BillCostSubItem,
    private val bookIdDelegate: MutableState<Long>,
    private val billIdDelegate: MutableState<Long>,
    private val currentCostDelegate: MutableState<CommonCostItem>,
    private val isRefundRoute: Boolean,
    private val billCostListDelegate: MutableState<List<CommonCostItem>>,
    private val refundCostCacheDelegate: MutableState<CommonCostItem>,
    private val isUptDelegate: MutableState<Boolean>,
    private val cacheKey: String,
    private val scrollState: ScrollState,
    private val titleDelegate: MutableState<String>,
    private val isAddDelegate: MutableState<Boolean>,
    private val canModifyInfoDelegate: MutableState<Boolean>,
    private val canDelCostDelegate: MutableState<Boolean>,
    private val isLoadedDelegate: MutableState<Boolean>,
    private val activeAmountIndexDelegate: MutableIntState,
    private val imgListDelegate: MutableState<List<CostImageItem>>,
    private val flowRecordsDelegate: MutableState<List<ApprTimelineFlow>>,
    private val payAccountDelegate: MutableState<List<CostPayAccountItem>>,
    private val payTypeItemsDelegate: MutableState<List<CostPayAccountItem>>,
    private val lastPayTypeDelegate: MutableState<String>,
    private val showBalanceDelegate: MutableState<Boolean>,
    private val defaultBooksetNameDelegate: MutableState<String>,
    private val defaultBooksetIdDelegate: MutableState<Long>
) {
    /**
     * Must be called from a coroutine. The loading indicator spans only the network round trip,
     * and the local update runs after it is hidden.
     */
    suspend operator fun invoke() {
        Uni.showLoading("请稍候...")
        // The result is destructured into a success flag and a message. The request runs off the
        // caller's thread, and execution then resumes in the caller's context for the UI calls
        // that follow.
        val (ok, msg) = withContext(Dispatchers.IO) {
            // The sub-item is identified by its own itemId together with the book, bill and
            // current cost ids. itemIndex is not sent here and is used only for the local update.
            closeCostSendBookset(bookIdDelegate.value, billIdDelegate.value, currentCostDelegate.value.costId, item.itemId)
        }
        Uni.hideLoading()
        // A failed request leaves all local state untouched and only shows a failure toast.
        if (ok) {
            // itemIndex goes last so closeVoucherLocal knows which sub-item position in the
            // current cost to update.
            closeVoucherLocal(
                isRefundRoute, currentCostDelegate, bookIdDelegate, billCostListDelegate, refundCostCacheDelegate, isUptDelegate, cacheKey, scrollState, billIdDelegate, titleDelegate, isAddDelegate,
                canModifyInfoDelegate, canDelCostDelegate, isLoadedDelegate, activeAmountIndexDelegate, imgListDelegate, flowRecordsDelegate, payAccountDelegate, payTypeItemsDelegate, lastPayTypeDelegate,
                showBalanceDelegate, defaultBooksetNameDelegate, defaultBooksetIdDelegate, itemIndex
            )
            Uni.showToast("已关闭")
        } else {
            // A blank server message falls back to the fixed failure text. For example, a message
            // of only spaces shows the default instead of an empty toast.
            Uni.showFailToast(msg.ifBlank { "关闭失败" })
        }
    }
}
