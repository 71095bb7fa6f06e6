/*
 * Finishes a successful VIP purchase in a fixed order. Unless the payload's "vipHandled" flag
 * reads true, it reports the purchase to the payment service. It then increments the user refresh
 * key, reloads VIP data and shows the upgrade success.
 */
package cn.valrorio.payment.pages.payment.vip

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Book
import cn.valrorio.payment.models.PaymentServiceVipItem
import cn.valrorio.payment.models.asBool
import cn.valrorio.payment.services.paymentService
import kotlinx.coroutines.CoroutineScope

internal suspend fun handleVipPaymentSuccess(
    payload: Map<String, Any?>,
    userRefreshKey: MutableIntState,
    scope: CoroutineScope,
    vipLoadVersion: MutableIntState,
    items: MutableState<List<PaymentServiceVipItem>>,
    vipItemsLoading: MutableState<Boolean>,
    currentUserId: MutableLongState,
    selectedIndex: MutableIntState,
    routeFlags: VipPageRouteFlags,
    managerCount: MutableIntState,
    vipParam: MutableState<VipParamUi>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    managerBooks: MutableState<List<Book>>,
    pendingUpgradeLevel: MutableState<String>,
) {
    // The service call is skipped when the caller has already marked the purchase as handled, so
    // it is not reported twice.
    if (!payload["vipHandled"].asBool()) {
        paymentService.handleVipPurchaseSuccess()
    }
    // Adds one to the stored key, so the key holds a new value after each purchase.
    setUserRefreshKey(userRefreshKey, getUserRefreshKey(userRefreshKey) + 1)
    // The reload passes withInitialSelection = false, so it does not ask for an initial selection.
    loadVipData(
        scope,
        vipLoadVersion,
        items,
        vipItemsLoading,
        currentUserId,
        selectedIndex,
        routeFlags,
        managerCount,
        vipParam,
        onNavigate,
        managerBooks,
        withInitialSelection = false,
    )
    showVipUpgradeSuccess(pendingUpgradeLevel, vipParam, onNavigate)
}
