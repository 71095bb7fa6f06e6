/*
 * Keeps one shared lazy-list item lambda that emits a 120 dp tall Spacer, adding blank vertical
 * space to a list.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$PageBasicKt` {
    /**
     * The LazyItemScope receiver means this lambda is used as a lazy list item's content.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(120.dp))
    }
}
