/*
 * When the effect is disposed, removes the seven EventUtil subscriptions the customer page
 * registered, each paired with its fixed event key. It then clears the navigation press on every
 * list state. Because latestListUiStates is read at disposal, lists created after the effect
 * started are cleared too.
 */
package cn.valrorio.book.pages.book.customer.customer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import cn.valrorio.common.utils.EventUtil

class CustomerSubscriptionsDisposable(
    private val toMySubscription: String,
    private val loadSubscription: String,
    private val showTabSubscription: String,
    private val showBarSubscription: String,
    private val countSubscription: String,
    private val transitionSubscription: String,
    private val returnSubscription: String,
    private val latestListUiStates: State<List<CustomerListUiState>>
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("customer-toMyCustomer", toMySubscription)
        EventUtil.off("loadCustomerData", loadSubscription)
        EventUtil.off("customer-showTabbar", showTabSubscription)
        EventUtil.off("customer-showBar", showBarSubscription)
        EventUtil.off("customer.customerUnreadCount", countSubscription)
        EventUtil.off("main.routeTransition.finished", transitionSubscription)
        EventUtil.off("minishop-returnShake", returnSubscription)
        // A press left open here would make beginCustomerNavigation refuse every later press.
        latestListUiStates.value.forEach { it.clearNavigationPress() }
    }
}
