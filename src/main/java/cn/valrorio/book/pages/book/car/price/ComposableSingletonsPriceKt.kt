/*
 * Keeps one shared lambda that adds a 180 dp vertical gap as a lazy list item.
 */
package cn.valrorio.book.pages.book.car.price

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object `ComposableSingletons$PriceKt` {
    /**
     * Stored once in the object, so each use reuses the same lambda instance.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(180.dp))
    }
}
