/*
 * Holds one shared composable lambda for a lazy list item, which draws an empty spacer 90 dp tall.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step2

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsStep2 {
    /**
     * Declared once in an object, so every use gets the same lambda instance.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(90.dp))
    }
}
