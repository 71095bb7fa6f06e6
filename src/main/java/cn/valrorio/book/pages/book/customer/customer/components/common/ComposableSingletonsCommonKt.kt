/*
 * Holds one composable lambda for lazy list items that draws a fixed 150 dp spacer.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * As a property of an object, the lambda is built once and the same instance is reused.
 */
internal object ComposableSingletonsCommonKt {
    // Spacer item for the lazy list
    val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(150.dp))
    }
}
