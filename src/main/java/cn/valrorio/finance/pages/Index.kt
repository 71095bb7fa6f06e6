/*
 * Route entry that shows the shared mapped page titled "Index", passing params and onBack through
 * unchanged.
 */
package cn.valrorio.finance.pages

import androidx.compose.runtime.Composable

@Composable
fun Index(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    FinanceMappedPage(
        title = "Index",
        sourcePath = "pages/Index",
        params = params,
        onBack = onBack,
    )
}
