/*
 * Keeps one lazy-list item lambda as a val in a singleton object, so every caller that reads it
 * gets the same lambda instance.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_provider

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$CreateProviderKt` {

    // Lazy list item that adds 100dp of trailing space.
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(100.dp))
    }
}
