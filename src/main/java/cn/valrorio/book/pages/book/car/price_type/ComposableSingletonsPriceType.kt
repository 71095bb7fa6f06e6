/*
 * Holds one list item lambda in an object, so every reference gets the same instance; the item is
 * a full-width Spacer 100dp tall.
 */
package cn.valrorio.book.pages.book.car.price_type

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsPriceTypeKt {
    // Bottom padding item of the price type list.
    val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.Companion.fillMaxWidth().height(100.dp))
    }
}
