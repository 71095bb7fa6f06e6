package cn.valrorio.payment.pages.payment.vip

import androidx.compose.runtime.MutableState
import cn.valrorio.payment.models.PaymentServiceVipItem
import cn.valrorio.payment.services.paymentService

// Full init when an initial selection is wanted or nothing is loaded yet; otherwise only refresh the items.
internal suspend fun fetchVipItems(
    withInitialSelection: Boolean,
    items: MutableState<List<PaymentServiceVipItem>>,
): List<PaymentServiceVipItem> =
    if (withInitialSelection || currentVipItems(items).isEmpty()) {
        // Nothing is loaded yet, so a plain refresh would leave the page without a base set of
        // items to select from.
        paymentService.initVip()
    } else {
        // Items already on screen and no initial selection wanted, so only the item list is
        // refetched.
        paymentService.refreshVipItems()
    }
