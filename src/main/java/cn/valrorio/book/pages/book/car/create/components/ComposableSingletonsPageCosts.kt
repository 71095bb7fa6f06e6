/*
 * Keeps one shared lazy-list item lambda that emits a full-width Spacer 100 dp tall. It matches
 * the sales page spacer, which is 20 dp shorter than the basic page's.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$PageCostsKt` {
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = @Composable {
        // The Spacer has no content, so only the height adds space.
        Spacer(modifier = Modifier
      .fillMaxWidth()
      .height(100.dp))
    }
}
