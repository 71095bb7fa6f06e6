/*
 * Supplies a lambda that runs as a LazyItemScope item and draws a 200 dp spacer.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.types.components.types_add

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Because the lambda is an object val, it is created once and shared by every caller.
 */
internal object ComposableSingletons {
    // Blank space at the end of the list
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(200.dp))
    }
}
