/*
 * Wraps a wholesale request in a loading indicator, then shows a success toast and navigates back,
 * or shows the failure message.
 */
package cn.valrorio.discover.pages.discover.wholesale.order

import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.services.WholesaleActionResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runWholesaleAction(
    successText: String,
    onBack: () -> Unit,
    action: suspend () -> WholesaleActionResult
) {
    Uni.showLoading("请稍候...")
    // withContext suspends until the action returns, so the loading indicator stays up for the
    // whole IO call.
    val result = withContext(Dispatchers.IO) { action() }
    Uni.hideLoading()
    if (result.success) {
        Uni.showSuccessToast(successText)
        // Navigation happens only on success; on failure the user stays on the page.
        onBack()
    } else {
        Uni.showFailToast(result.message)
    }
}
