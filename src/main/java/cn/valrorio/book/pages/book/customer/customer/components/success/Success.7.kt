package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object CustomerSuccessEvent {
  const val BIND = "customer.bind"
}

// Loads the number of sold-customer alarms for the current book; falls back to 0 on any failure.
suspend fun refreshAlarmNum(
  logger: Logger,
  bookInfo: SuccessBookInfo,
  isRoot: Boolean,
  alarmNum: (Int) -> Unit,
) {
  // Missing user or book ids skip the request but still report 0, so the callback fires on every
  // path.
  if (userService.user.userId <= 0L || bookInfo.bookId <= 0L) {
    alarmNum(0)
    return
  }
  // A root user sends salePersonId 0; everyone else sends their own userId.
  val params = mapOf(
    "userId" to (userService.user.userId),
    "bookId" to (bookInfo.bookId),
    "salePersonId" to (if (isRoot) 0L else userService.user.userId),
  )
  val num = try {
    val res = withContext(Dispatchers.IO) {
      httpManager.post<Map<String, Any?>>(
        "customer/get/sold/alarms",
        params,
      )
    }
    if (res.responseCode() == 200) res["data"].asInt() else 0
  } catch (e: Throwable) {
    logger.error(
      "[CustomerSuccess] refreshAlarmNum error",
      e.message ?: "",
    )
    0
  }
  alarmNum(num)
}

// Binds the selected customer, broadcasts the result as a sticky event and closes after a short pause.
suspend fun bindCustomer(
  logger: Logger,
  item: CustomerListItem,
  bookInfo: SuccessBookInfo,
  bindEvent: String,
  onDismiss: State<() -> Unit>,
) {
  if (item.id <= 0 || userService.user.userId <= 0 || bookInfo.bookId <= 0) return
  Uni.showLoading("加载中...")
  val res = try {
    val params = mapOf(
      "id" to (item.id),
      "userId" to (userService.user.userId),
      "bookId" to (bookInfo.bookId),
      "type" to (item.type.ifBlank { "sold" }),
    )
    withContext(Dispatchers.IO) {
      httpManager.post<Map<String, Any?>>(
        "customer/get/customer",
        params,
      )
    }
  } catch (e: Throwable) {
    logger.error("[CustomerSuccess] bindCustomer error", e.message ?: "")
    // Any failure becomes an empty map, which the check below reports as a network error, kept
    // apart from a non-200 reply.
    emptyMap()
  }
  // Every exception is caught above, so the loading spinner is always hidden.
  Uni.hideLoading()
  if (res.isEmpty()) {
    Uni.showFailToast("网络异常，请稍后再试")
    return
  }
  if (res.responseCode() != 200) {
    Uni.showFailToast(res.responseMsg("绑定失败"))
    return
  }
  // A blank event name falls back to BIND.
  EventUtil.fireSticky(
    bindEvent.trim().ifBlank { CustomerSuccessEvent.BIND },
    res["data"].asMap() ?: emptyMap(),
  )
  delay(1000)
  // The State is read after the delay, so the latest dismiss lambda runs.
  onDismiss.value()
}
