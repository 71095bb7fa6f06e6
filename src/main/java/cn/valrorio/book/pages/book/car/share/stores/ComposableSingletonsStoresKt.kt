/*
 * Keeps one composable lambda for lazy list items in an object, so it is built once and reused
 * instead of written inline.
 */
package cn.valrorio.book.pages.book.car.share.stores

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The lambda ignores its item scope and only draws a fixed 100 dp spacer, so it can serve as any
 * item's content.
 */
object ComposableSingletonsStoresKt {
    // Blank space at the end of the store list
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(100.dp))
    }
}
