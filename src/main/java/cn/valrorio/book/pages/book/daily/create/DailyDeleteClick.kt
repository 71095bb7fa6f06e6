package cn.valrorio.book.pages.book.daily.create

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyBillDetail
import cn.valrorio.book.services.dailyBillRefreshService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import kotlin.collections.emptyMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Deletes a bill (the create page's 删除), then updates the local list, fires the refresh events and
 * navigates back. On failure it only shows a toast and stays on the page.
 */
suspend fun dailyDeleteClick(
  bill: CostRefundDailyBillDetail,
  bookState: MutableState<DailyCreateBookState>,
  startDate: MutableState<String>,
  endDate: MutableState<String>,
  latestOnBack: State<() -> Unit>
) {
  Uni.showLoading("正在删除")
  // The delete call runs on the IO dispatcher, so the loading dialog stays up until it returns.
  val result = withContext(Dispatchers.IO) {
    dailyDeleteAction(bill, bookState, startDate, endDate)
  }
  Uni.hideLoading()
  if (!result.success) {
    // A blank server message falls back to a generic failure text.
    Uni.showFailToast(result.msg.ifBlank { "删除失败" })
    return
  }
  // The cached list is updated only after the delete succeeds, so a failed delete leaves it
  // unchanged.
  dailyBillRefreshService.delBill(bill.billId)
  notifyChanged()
  // Income bills refresh the unreceived list, all others the unpaid list
  EventUtil.fireSticky(
    if (bill.saleStatus == "收入") "refreshUnreceived" else "refreshUnpaid",
    emptyMap<String, String?>()
  )
  Uni.showSuccessToast("删除成功")
  // Waits one second so the success toast is visible before the page closes.
  delay(1000)
  latestOnBack.value()
}
