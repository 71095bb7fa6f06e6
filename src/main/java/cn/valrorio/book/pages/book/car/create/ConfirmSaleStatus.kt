/*
 * Sets the bill's status through modifyStockStatus on the IO dispatcher behind a loading
 * indicator, then shows a failure or success toast; only on success does it pause and call
 * leavePage.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.BillService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun confirmSaleStatus(
  billService: BillService,
  isLeavingPage: MutableState<Boolean>,
  navigatingToChild: MutableState<Boolean>,
  latestOnBack: State<() -> Unit>,
) {
  Uni.showLoading("变更中...")
  val result = withContext(Dispatchers.IO) { modifyStockStatus(billService) }
  Uni.hideLoading()
  if (!result) {
    Uni.showFailToast("变更失败")
  } else {
    Uni.showSuccessToast("变更成功")
    // Keeps the success toast on screen for 600 ms before the page is left.
    delay(600)
    leavePage(
      isLeavingPage = isLeavingPage,
      navigatingToChild = navigatingToChild,
      latestOnBack = latestOnBack,
    )
  }
}
