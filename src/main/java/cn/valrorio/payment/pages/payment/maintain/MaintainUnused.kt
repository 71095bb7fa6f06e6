/*
 * Turns the page's selected maintenance product into a server order and hands it to the cashier
 * page, and applies a book picked elsewhere to the page. requestPayment works as a chain of gates:
 * a selected item, then agreement, then real-name identity, then positive user and book ids. Only
 * after all of them does it launch the unified-order call, store the order, register a uniquely
 * named payment callback and navigate. Every piece of state is a MutableState owned by the caller,
 * so the callback and the later reload write straight back into what the page shows.
 */
package cn.valrorio.payment.pages.payment.maintain

// Moved out of Maintain.kt: the page's payment request (its buy button) and applySelectedBook (a book picked on the
// books page, reported through the event the page opens it with), run on the page's state.

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.Logger
import cn.valrorio.payment.R
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.MaintainItem
import cn.valrorio.payment.models.MaintainPkg
import cn.valrorio.payment.models.asLong
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.payment.models.asBool
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asText
import cn.valrorio.payment.services.paymentService
import cn.valrorio.payment.services.responseCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableFloatState
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.models.UnifiedOrderParams
import kotlinx.coroutines.delay

/**
 * Tag for the error log written when the order request throws.
 */
private val logger = Logger("PaymentMaintain")

// Shakes the agreement row with decaying offsets, each step lasting its matching duration.
private fun runAgreeShake(
    scope: CoroutineScope,
    agreeShakeDuration: MutableIntState,
    agreeShakeX: MutableFloatState
) {
    // Offsets alternate in sign and shrink, ending at 0f so the row settles where it started.
    val keyframes = listOf(10f, -10f, 8f, -8f, 6f, -6f, 3f, -3f, 0f)
    // Paired with keyframes by index, nine steps totalling 510 ms; both lists must stay the same
    // length, because the loop indexes durations by keyframes.indices.
    val durations = listOf(100, 100, 80, 80, 50, 50, 20, 20, 10)
    scope.launch {
        for (index in keyframes.indices) {
            // Each step writes its duration, then its target offset, then waits that long before
            // moving to the next step.
            agreeShakeDuration.intValue = durations[index]
            agreeShakeX.floatValue = keyframes[index]
            delay(durations[index].toLong())
        }
    }
}

/**
 * One-button modal shared by every failure path of the order request; without an argument it shows
 * the generic order-info message.
 */
private fun showOrderFailedAlert(message: String = "获取订单信息失败") {
    Uni.showModal(
        title = "提示",
        content = message,
        showCancel = false,
        confirmText = "知道了"
    )
}

internal fun requestPayment(
    scope: CoroutineScope,
    selectedItems: MutableState<List<MaintainItem>>,
    selectedIndex: MutableIntState,
    agreed: MutableState<Boolean>,
    agreeShakeDuration: MutableIntState,
    agreeShakeX: MutableFloatState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    book: MutableState<Book?>,
    bookId: MutableLongState,
    order: MutableState<CashierOrderInfo>,
    tradeStatus: MutableState<String>,
    paymentCallbackId: MutableState<String>,
    pendingPayment: MutableState<Boolean>,
    pkg: MutableState<MaintainPkg>
) {
    // With no valid selection the click does nothing at all, and no message is shown.
    val item = selectedItem(selectedItems, selectedIndex) ?: return

    // Only the first failing gate is reported per click; agreement is checked before identity, so
    // a user who has not agreed never sees the real-name prompt.
    if (!agreed.value) {
        runAgreeShake(scope, agreeShakeDuration, agreeShakeX)
        Uni.showToast(title = "请阅读并同意服务协议")
        return
    }

    // Anything other than exactly "已实名", including an empty status, opens the prompt and stops the
    // payment.
    if (userService.user.identity.status != "已实名") {
        Uni.showModal(
            title = "提示",
            content = "您暂未个人实名认证！请实名认证之后再操作。",
            cancelText = "取消",
            confirmText = "去认证"
        ) {
            // Only confirm leads to the ID-card page; the payment has already been abandoned in
            // either case.
            if (it.confirm) {
                onNavigate("pages/payment/idcard/idcard", emptyMap())
            }
        }
        return
    }

    val targetBookId = activeBookId(book, bookId)
    val userId = userService.runtimeUserId
    // A missing user or book id shows the generic failure without contacting the server.
    if (userId <= 0L || targetBookId <= 0L) {
        showOrderFailedAlert()
        return
    }

    scope.launch {
        try {
            // The loading overlay is hidden once the call returns and again in catch, so it also
            // closes when unifiedOrder itself throws.
            Uni.showLoading()
            val result = paymentService.unifiedOrder(
                UnifiedOrderParams(
                    userId = userId,
                    bookId = targetBookId,
                    productId = item.maintainId,
                    money = item.money,
                    version = "V2"
                )
            )
            Uni.hideLoading()
            // A null result and any response code other than 200 are both treated as a failed
            // order.
            if (result == null || result.responseCode() != 200) {
                showOrderFailedAlert()
                return@launch
            }

            // data must be a map; the order is built from it together with the item's maintainId
            // as its product.
            val cashierOrder = asMap(result["data"])?.let { CashierOrderInfo(it, item.maintainId) }
            if (cashierOrder == null) {
                showOrderFailedAlert()
                return@launch
            }

            // The order and the "待付款" status are set before leaving, so the page already shows a
            // pending trade when the cashier reports back.
            order.value = cashierOrder
            tradeStatus.value = "待付款"
            // Millisecond time plus a random suffix from 0 to 9999 yields something like
            // "maintain-page-payment-<millis>-<0..9999>", so two clicks in one millisecond still
            // most likely get different names.
            val callbackId = "maintain-page-payment-${System.currentTimeMillis()}-${(0..9999).random()}"
            // Registered before navigating, so the listener already exists when the cashier page
            // reports under callbackId; it receives the same state holders, which lets the payment
            // result update order, status, book and package.
            registerPaymentCallback(
                paymentEvent = paymentCallbackId,
                paymentWaiting = pendingPayment,
                paymentStatus = tradeStatus,
                paymentOrder = order,
                book = book,
                bookId = bookId,
                pkg = pkg,
                scope = scope,
                event = callbackId
            )
            // The cashier page receives the order as a route map, the type "MAINTAIN2" and the
            // callback name to report under.
            onNavigate(
                "pages/payment/cashier/cashier",
                mapOf(
                    "order" to cashierOrder.toRouteMap(),
                    "type" to "MAINTAIN2",
                    "callbackId" to callbackId
                )
            )
        } catch (error: Exception) {
            // Only the exception message is logged; the user sees the same generic alert as for a
            // refused order.
            Uni.hideLoading()
            logger.error("[PaymentMaintain] requestPayment error", error.message)
            showOrderFailedAlert()
        }
    }
}

internal fun applySelectedBook(
    scope: CoroutineScope,
    bookId: MutableLongState,
    book: MutableState<Book?>,
    pkg: MutableState<MaintainPkg>,
    selectedItems: MutableState<List<MaintainItem>>,
    selectedIndex: MutableIntState,
    data: Any?
) {
    // A missing bookId, non-map data, or anything asLong turns into zero or less ends the call
    // unchanged.
    val selectedBookId = asLong(asMap(data)?.get("bookId"))
    if (selectedBookId <= 0L) return
    // A different book is selected in the book manager and its id is stored, and the call returns
    // without reloading here; only a re-pick of the current book reloads data.
    if (selectedBookId != bookId.longValue) {
        bookManagerService.selectBook(selectedBookId)
        bookId.longValue = selectedBookId
        return
    }
    reloadData(scope, book, bookId, pkg, selectedItems, selectedIndex, selectedBookId)
}
