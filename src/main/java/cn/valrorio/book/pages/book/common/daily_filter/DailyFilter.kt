package cn.valrorio.book.pages.book.common.daily_filter

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Composables -----------------------------------------------------------

@Composable
fun DailyFilter(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    // With no arguments, the page gets empty params and a back action that does nothing.
    BookCommonDailyFilterDailyFilterPage(params, modifier, onBack)
}

/**
 * These four entry points pass params, modifier and onBack through unchanged to the same page, so
 * they always render identically; a change to that page reaches every one.
 */
@Composable
fun DailyFilterPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonDailyFilterDailyFilterPage(params, modifier, onBack)
}

@Composable
fun CommonDailyFilterPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonDailyFilterDailyFilterPage(params, modifier, onBack)
}

@Composable
fun CommonDailyFilterDailyFilterPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonDailyFilterDailyFilterPage(params, modifier, onBack)
}

private const val DAILY_ITEM_HEIGHT = 45

private val dailyApprovalValues = listOf("1", "2", "3")
