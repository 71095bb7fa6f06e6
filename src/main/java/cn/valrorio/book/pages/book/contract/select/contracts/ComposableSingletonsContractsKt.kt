package cn.valrorio.book.pages.book.contract.select.contracts

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds one shared lambda instance, so list items reuse it instead of allocating a new one on each
 * recomposition. It only draws the 90dp spacer.
 */
object `ComposableSingletons$ContractsKt` {
    // Trailing list item that leaves 90dp of empty space at the bottom
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(height = 90.dp))
    }
}
