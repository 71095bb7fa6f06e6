/*
 * Keeps one composable lambda in an object, so every use shares the same instance.
 */
package cn.valrorio.discover.pages.discover.books.books

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The LazyItemScope receiver lets the lambda serve directly as lazy item content; the spacer spans
 * the full width and is 100 dp tall.
 */
internal object ComposableSingletonsBooks {
    // Blank space after the last list item
    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(100.dp)
            )
        }
}
