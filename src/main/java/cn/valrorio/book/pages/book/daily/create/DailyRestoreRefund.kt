/*
 * Restores a bill in the current book on the IO dispatcher, and any thrown error becomes a failed
 * result with a network message. On success it updates the cached bill list, signals the change,
 * fires a sticky refresh event chosen by sale status, shows a toast, waits a second, then leaves
 * through navBackByScene. On failure it only shows a toast and stays on the page.
 */
package cn.valrorio.book.pages.book.daily.create

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyBillDetail
import cn.valrorio.book.services.dailyBillRefreshService
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import kotlin.collections.emptyMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun dailyRestoreRefund(
  bill: CostRefundDailyBillDetail,
  bookState: MutableState<DailyCreateBookState>,
  cacheKey: String,
  parentStateCacheKey: String,
  costAmountKeyboardController: KeyboardCustomController,
  saleAmountKeyboardController: KeyboardCustomController,
  refund: MutableState<Boolean>,
  latestOnBack: State<() -> Unit>
) {
  Uni.showLoading("正在还原")
  val result = withContext(Dispatchers.IO) {
    try {
      restoreDailyBill(bookState.value.bookId, bill.billId)
    } catch (_: Throwable) {
      DailyActionResult(msg = "网络异常，请稍后再试")
    }
  }
  Uni.hideLoading()
  if (!result.success) {
    // A blank message falls back to the generic 还原失败 text.
    Uni.showFailToast(result.msg.ifBlank { "还原失败" })
    return
  }
  dailyBillRefreshService.uptBill(bill.toDailyListItem())
  notifyChanged()
  // Income bills refresh the unreceived list, all others the unpaid list
  EventUtil.fireSticky(
    if (bill.saleStatus == "收入") "refreshUnreceived" else "refreshUnpaid",
    emptyMap<String, String?>()
  )
  Uni.showSuccessToast("还原成功")
  // The one-second pause keeps the success toast visible before the page is left.
  delay(1000)
  // Unlike delete, which calls the back callback directly, navigation here also takes both cache
  // keys, the keyboard controllers and the refund flag.
  navBackByScene(cacheKey, parentStateCacheKey, costAmountKeyboardController, saleAmountKeyboardController, refund, latestOnBack)
}
