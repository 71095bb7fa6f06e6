package cn.valrorio.book.pages.book.adjust_price.adjust_price

import androidx.compose.runtime.Composable

// Page entry points that forward their parameters to the shared page composable.

@Composable
fun CashbookAdjustPricePageBuilder(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // With the defaults, params are empty and back or navigate requests are ignored.
    AdjustPriceAdjustPricePage(params, onBack, onNavigate)
}

/**
 * Another name for the same page; every entry point passes its arguments unchanged, so all three
 * behave identically.
 */
@Composable
fun BookAdjustPriceAdjustPriceAdjustPricePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    AdjustPriceAdjustPricePage(params, onBack, onNavigate)
}

@Composable
fun AdjustPricePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    AdjustPriceAdjustPricePage(params, onBack, onNavigate)
}
