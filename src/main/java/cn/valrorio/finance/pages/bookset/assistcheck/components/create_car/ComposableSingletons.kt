/*
 * Supplies a reusable composable lambda, an extension on LazyItemScope, that emits a 100dp-high
 * spacer at the end of a lazy form list.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_car

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Because it is a val on an object, the lambda is created once and shared.
 */
@Suppress("unused")
object ComposableSingletons {
    // Bottom spacer item for the form list
    internal val bottomSpacer: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(100.dp))
    }
}
