/*
 * Holds one shared lazy-list item lambda that draws a 12 dp vertical spacer.
 */
package cn.valrorio.shop.pages.shop.car.maintenance

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMaintenance {
    /**
     * Lazy lists can pass this as an item to put a fixed gap between rows.
     */
    val lambda: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }
}
