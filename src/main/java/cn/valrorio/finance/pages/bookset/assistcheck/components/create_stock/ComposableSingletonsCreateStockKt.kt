/*
 * Holds one shared composable lambda for a lazy list item that draws an empty spacer 100 dp tall.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_stock

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsCreateStockKt {
    /**
     * Kept as a val, so each list that adds this item reuses the same lambda instance.
     */
    internal val bottomSpacer: @Composable ((LazyItemScope.() -> Unit)) = {
        Spacer(modifier = Modifier.height(100.dp))
    }
}
