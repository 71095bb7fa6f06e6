package cn.valrorio.book.pages.book.customer.apply_cars

import androidx.compose.runtime.Composable

/**
 * Endpoint and route paths carry no leading slash.
 */
private const val API_APPLY_BIDS = "other/apply/bids"
private const val API_BIDS_INFO = "other/get/bids/info"
private const val ROUTE_CUSTOMER_BILLS = "pages/book/customer/bills/bills"
private const val ROUTE_SHOP_DETAILS = "pages/shop/stores/details/details"

// Both entry points forward to the shared apply-cars page with its default modifier.
@Composable
fun ApplyCars(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) = CashbookCustomerApplyCarsApplyCarsPage(params, onBack = onBack, onNavigate = onNavigate)

/**
 * With the default callbacks, back and navigation requests do nothing, so a host must pass both to
 * let the user leave this page.
 */
@Composable
fun CustomerApplyCarsApplyCarsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) = CashbookCustomerApplyCarsApplyCarsPage(params, onBack = onBack, onNavigate = onNavigate)
