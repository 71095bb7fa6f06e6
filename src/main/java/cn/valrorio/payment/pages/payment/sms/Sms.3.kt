package cn.valrorio.payment.pages.payment.sms

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.components.payfor.PayForOptions
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.PayForType
import cn.valrorio.payment.models.SmsItem
import cn.valrorio.payment.services.getPaymentService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val logger = Logger("PaymentSms")

/**
 * The shake plays offsets that shrink toward 0 with shorter holds. The total run is 510 ms
 * (100+100+80+80+50+50+20+20+10), and it ends at offset 0.
 */
private fun runAgreeShake(
  scope: CoroutineScope,
  agreeShakeDuration: MutableIntState,
  agreeShakeX: MutableFloatState,
) {
  scope.launch {
    val frames = listOf(10f, -10f, 8f, -8f, 6f, -6f, 3f, -3f, 0f)
    val durations = listOf(100, 100, 80, 80, 50, 50, 20, 20, 10)
    // Each offset is held for the duration at the same position.
    frames.forEachIndexed { index, offset ->
      setAgreeShakeDuration(agreeShakeDuration, durations[index])
      setAgreeShakeX(agreeShakeX, offset)
      delay(durations[index].toLong())
    }
  }
}

private fun createSmsOrder(
  scope: CoroutineScope,
  currentUserId: MutableLongState,
  onNavigate: (String, Map<String, Any?>) -> Unit,
  order: MutableState<CashierOrderInfo?>,
  tradeStatus: MutableState<String>,
  paymentCallbackId: MutableState<String>,
  pendingPayment: MutableState<Boolean>,
  reloadVersion: MutableIntState,
  onBack: () -> Unit,
  target: MutableLongState,
  count: MutableIntState,
  omits: MutableState<Set<Long>>,
  ownerShopCount: MutableIntState,
  smsItems: MutableState<List<SmsItem>>,
  selectedIndex: MutableIntState,
  targetUserId: Long,
  smsItem: SmsItem,
) {
  // A non-positive id in the state counts as unset, so the runtime user id from the user service
  // is used instead; if both are non-positive, no order is requested.
  val userId = readCurrentUserId(currentUserId).takeIf { it > 0L } ?: getUserService().getRuntimeUserId()
  // Both ids must be positive before anything is sent. On failure a toast is shown and no loading
  // indicator is opened, so nothing is left to hide.
  if (userId <= 0L || targetUserId <= 0L) {
    Uni.showFailToast("账号信息异常，请重新登录后重试")
    return
  }
  scope.launch {
    try {
      Uni.showLoading()
      val info = getPaymentService().unifiedSmsOrder(userId, targetUserId, smsItem)
      // Loading is hidden before the null check so the indicator closes on both the success and
      // the null-result path. The catch block hides it again for thrown errors.
      Uni.hideLoading()
      if (info != null) {
        setOrder(order, info)
        setTradeStatus(tradeStatus, "待付款")
        // The callback is registered under this id before navigating, and the same id is passed to
        // the cashier route, so the cashier page can report the result back to this page's
        // handler.
        val callbackId = buildPaymentCallbackId()
        registerPaymentCallback(
          paymentCallbackId,
          pendingPayment,
          tradeStatus,
          order,
          scope,
          reloadVersion,
          onBack,
          currentUserId,
          target,
          count,
          omits,
          ownerShopCount,
          smsItems,
          selectedIndex,
          callbackId,
        )
        // The cashier route receives the order as a map together with type "SMS", which tells that
        // page which purchase kind it is handling.
        onNavigate("pages/payment/cashier/cashier", mapOf("type" to "SMS", "order" to info.toRouteMap(), "callbackId" to callbackId))
      } else {
        showOrderFailedAlert()
      }
    } catch (error: Exception) {
      Uni.hideLoading()
      logger.error("[PaymentSms] requestH5Payment error", error.message)
      showOrderFailedAlert()
    }
  }
}

private fun showOrderFailedAlert() {
  Uni.showModal("提示", "获取订单信息失败", showCancel = false, confirmText = "知道了")
}

private fun requestH5Payment(
  targetUserId: Long,
  smsItems: MutableState<List<SmsItem>>,
  selectedIndex: MutableIntState,
  agreed: MutableState<Boolean>,
  scope: CoroutineScope,
  agreeShakeDuration: MutableIntState,
  agreeShakeX: MutableFloatState,
  target: MutableLongState,
  currentUserId: MutableLongState,
  onNavigate: (String, Map<String, Any?>) -> Unit,
  order: MutableState<CashierOrderInfo?>,
  tradeStatus: MutableState<String>,
  paymentCallbackId: MutableState<String>,
  pendingPayment: MutableState<Boolean>,
  reloadVersion: MutableIntState,
  onBack: () -> Unit,
  count: MutableIntState,
  omits: MutableState<Set<Long>>,
  ownerShopCount: MutableIntState,
  payForOptions: MutableState<PayForOptions?>,
  payStarted: MutableState<Boolean>,
) {
  // Nothing happens when no item is selected, for example when the selected index is -1 after a
  // deselect.
  val smsItem = selectedItem(smsItems, selectedIndex) ?: return
  // An unchecked agreement blocks payment. The shake animation and the toast give feedback, and no
  // pay-for options are set.
  if (!isAgreed(agreed)) {
    runAgreeShake(scope, agreeShakeDuration, agreeShakeX)
    Uni.showToast("请阅读并同意服务协议")
    return
  }
  // The order is not created here. It is deferred to the pay-for sheet's submit callback, which
  // supplies the user id the order is paid for.
  setPayForOptions(
    payForOptions,
    PayForOptions(
      boundUserId = readTarget(target),
      merchantId = targetUserId,
      purchaseTargetId = smsItem.smsId,
      type = PayForType.SMS,
      onSubmit = { selection ->
        createSmsOrder(
          scope,
          currentUserId,
          onNavigate,
          order,
          tradeStatus,
          paymentCallbackId,
          pendingPayment,
          reloadVersion,
          onBack,
          target,
          count,
          omits,
          ownerShopCount,
          smsItems,
          selectedIndex,
          selection.userId,
          smsItem,
        )
      },
    ),
  )
  // The options are set first so that they already exist when the started flag turns true.
  setPayStarted(payStarted, true)
}

/**
 * This registers a resume observer and an omit-refresh event listener, and removes both on dispose
 * so they do not outlive the composition.
 */
private fun omitRefreshEffect(
  lifecycleOwner: LifecycleOwner,
  target: MutableLongState,
  scope: CoroutineScope,
  reloadVersion: MutableIntState,
  onBack: () -> Unit,
  currentUserId: MutableLongState,
  count: MutableIntState,
  omits: MutableState<Set<Long>>,
  ownerShopCount: MutableIntState,
  smsItems: MutableState<List<SmsItem>>,
  selectedIndex: MutableIntState,
  order: MutableState<CashierOrderInfo?>,
  tradeStatus: MutableState<String>,
  paymentCallbackId: MutableState<String>,
  pageVersion: MutableIntState,
  effectScope: DisposableEffectScope,
): DisposableEffectResult {
  // Page data is reloaded on every resume, but only once a positive target is known.
  val observer = LifecycleEventObserver { _, event ->
    if (event == Lifecycle.Event.ON_RESUME && readTarget(target) > 0L) {
      loadPageData(scope, reloadVersion, onBack, currentUserId, target, count, omits, ownerShopCount, smsItems, selectedIndex)
    }
  }
  lifecycleOwner.lifecycle.addObserver(observer)
  val off = EventUtil.on("payment.sms.omit.refresh") { payload ->
    handleOmitRefresh(target, scope, reloadVersion, onBack, currentUserId, count, omits, ownerShopCount, smsItems, selectedIndex, payload)
  }
  return effectScope.onDispose {
    lifecycleOwner.lifecycle.removeObserver(observer)
    // Unsubscribing needs the handle returned by on, not the lambda itself.
    EventUtil.off("payment.sms.omit.refresh", off)
  }
}

private fun toggleSelectedIndex(selectedIndex: MutableIntState, index: Int) {
  // Tapping the already-selected item clears the selection by setting it to -1, and tapping any
  // other item selects that item.
  setSelectedIndex(selectedIndex, if (readSelectedIndex(selectedIndex) == index) -1 else index)
}

private fun navigateToRecords(onNavigate: (String, Map<String, Any?>) -> Unit) {
  onNavigate("pages/payment/records/records", mapOf("title" to "短信"))
}

private fun navigateToOmit(onNavigate: (String, Map<String, Any?>) -> Unit, target: MutableLongState) {
  onNavigate("pages/payment/sms/omit", mapOf("target" to readTarget(target)))
}

private fun toggleAgreed(agreed: MutableState<Boolean>) {
  setAgreed(agreed, !isAgreed(agreed))
}

private fun navigateToProtocol(onNavigate: (String, Map<String, Any?>) -> Unit) {
  onNavigate("pages/common/protocol/protocol", mapOf("index" to 23))
}

private fun onPayClick(
  targetUserId: Long,
  smsItems: MutableState<List<SmsItem>>,
  selectedIndex: MutableIntState,
  agreed: MutableState<Boolean>,
  scope: CoroutineScope,
  agreeShakeDuration: MutableIntState,
  agreeShakeX: MutableFloatState,
  target: MutableLongState,
  currentUserId: MutableLongState,
  onNavigate: (String, Map<String, Any?>) -> Unit,
  order: MutableState<CashierOrderInfo?>,
  tradeStatus: MutableState<String>,
  paymentCallbackId: MutableState<String>,
  pendingPayment: MutableState<Boolean>,
  reloadVersion: MutableIntState,
  onBack: () -> Unit,
  count: MutableIntState,
  omits: MutableState<Set<Long>>,
  ownerShopCount: MutableIntState,
  payForOptions: MutableState<PayForOptions?>,
  payStarted: MutableState<Boolean>,
) {
  requestH5Payment(
    targetUserId,
    smsItems,
    selectedIndex,
    agreed,
    scope,
    agreeShakeDuration,
    agreeShakeX,
    target,
    currentUserId,
    onNavigate,
    order,
    tradeStatus,
    paymentCallbackId,
    pendingPayment,
    reloadVersion,
    onBack,
    count,
    omits,
    ownerShopCount,
    payForOptions,
    payStarted,
  )
}

private fun updatePayStarted(payStarted: MutableState<Boolean>, value: Boolean) {
  setPayStarted(payStarted, value)
}
