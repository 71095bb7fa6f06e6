/*
 * Keeps one shared lazy-list item lambda that draws a horizontal gap, so list code can reuse the
 * same instance on every recomposition.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object `ComposableSingletons$ChuruListKt` {
    // 30dp 宽的占位条目
    internal val horizontalSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.width(30.dp))
    }
}
