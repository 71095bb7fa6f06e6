package cn.valrorio.book.pages.book.customer.bids

import androidx.compose.runtime.Composable

private const val API_BIDS_TOKEN = "customer/get/bids/token"

private const val API_QRCODE = "other/make/qrcode"

private const val QRCODE_SIZE = 260

private val PosterBgUrls = listOf(
    "https://download.poster-host.example/poster/puzzle/bg/bg049.png",
    "https://download.poster-host.example/poster/puzzle/bg/bg050.png",
    "https://download.poster-host.example/poster/puzzle/bg/bg051.png"
)

private const val POSTER_CACHE_DIR = "customer_bids"

/**
 * With the defaults the page gets no params, and back and navigation do nothing unless the caller
 * passes handlers.
 */
@Composable
fun Bids(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookCustomerBidsBidsPage(params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Forwards exactly as Bids does, so both entry points show one page; behaviour changes belong in
 * CashbookCustomerBidsBidsPage.
 */
@Composable
fun CustomerBidsBidsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookCustomerBidsBidsPage(params, onBack = onBack, onNavigate = onNavigate)
}
