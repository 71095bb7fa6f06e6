/*
 * Keeps a reusable lazy-list item that adds a fixed 150 dp of vertical space.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * As a val on an object, every access returns the same lambda instance.
 */
object ComposableSingletonsMy {

    // Bottom padding item for the lazy list
    val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(150.dp))
    }
}
