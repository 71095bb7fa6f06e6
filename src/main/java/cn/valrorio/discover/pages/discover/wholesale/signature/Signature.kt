/*
 * Opens the common signature page with the caller's params plus a fixed event entry; SignaturePage
 * only forwards to the wholesale entry point.
 */
package cn.valrorio.discover.pages.discover.wholesale.signature

import androidx.compose.runtime.Composable
import cn.valrorio.common.pages.common.signature.CommonSignaturePage

@Composable
fun DiscoverWholesaleSignaturePage(params: Map<String, Any> = mapOf(), onBack: () -> Unit = {}) {
    // The map plus puts the event pair last, so it replaces any "event" key the caller passed.
    CommonSignaturePage(
        params + ("event" to "wholesale.contract.signature"),
        onBack
    )
}

@Composable
fun SignaturePage(params: Map<String, Any> = mapOf(), onBack: () -> Unit = {}) {
    DiscoverWholesaleSignaturePage(params, onBack)
}
