/*
 * Holds one shared LazyItemScope composable lambda that renders a fixed 100dp spacer below the
 * cash form's lazy list items.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_cash

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * As an object property, the lambda instance is built once.
 */
@Suppress("unused")
object ComposableSingletons {
    // Bottom spacer item for the form list
    internal val bottomSpacer: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(100.dp))
    }
}
