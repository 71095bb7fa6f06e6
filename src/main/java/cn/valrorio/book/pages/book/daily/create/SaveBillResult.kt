package cn.valrorio.book.pages.book.daily.create

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.logger
import kotlin.coroutines.cancellation.CancellationException

import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyBillDetail

/**
 * Creates or updates a bill depending on isCreate. Any exception other than cancellation is logged and becomes a failed
 * result, so callers never need to catch.
 */
suspend fun saveBillResult(
  bill: CostRefundDailyBillDetail,
  bookState: MutableState<DailyCreateBookState>,
  startDate: MutableState<String>,
  endDate: MutableState<String>,
  isCreate: MutableState<Boolean>
): DailyActionResult {
  return try {
    submitDailyBill(
      bookId = bookState.value.bookId,
      bill = bill,
      startDate = startDate.value,
      endDate = endDate.value,
      create = isCreate.value
    )
  } catch (cancellation: CancellationException) {
    throw cancellation
  } catch (throwable: Throwable) {
    logger.error("[DailyCreate] save bill failed", throwable.message)
    DailyActionResult(msg = "网络异常，请稍后再试")
  }
}
