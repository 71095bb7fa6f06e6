/*
 * Provides a lazy-list item that draws an empty box 10 dp tall as a gap.
 */
package cn.valrorio.book.pages.book.contract.setting.permission2

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsPermission {
    /**
     * Stored once in the object, so every use shares the same lambda.
     */
    val itemSpacer: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.height(10.dp))
    }
}
