package cn.valrorio.book.pages.book.common.contract_filter

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Composable entry points for the contract filter screen; each one forwards its arguments to the shared page.

private const val API_PERSONAL_AUTH_INFOS = "contract/get/personalAuthInfos"
private const val ROUTE_CAR_SYSTEM = "pages/common/carsystem/carsystem"

/**
 * Every argument has a default, so callers can omit them all. Without an onNavigate, navigation
 * requests from the page go nowhere.
 */
@Composable
fun ContractFilter(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // params reaches the page unchanged, and is empty when omitted.
    BookCommonContractFilterContractFilterPage(params, modifier, onBack, onNavigate)
}

/**
 * Forwards exactly like ContractFilter. Keep the four entry points' parameters and defaults
 * identical so every name behaves the same.
 */
@Composable
fun ContractFilterPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCommonContractFilterContractFilterPage(params, modifier, onBack, onNavigate)
}

@Composable
fun CommonContractFilterPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCommonContractFilterContractFilterPage(params, modifier, onBack, onNavigate)
}

@Composable
fun CommonContractFilterContractFilterPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCommonContractFilterContractFilterPage(params, modifier, onBack, onNavigate)
}
