/*
 * Holds one composable list-item lambda that adds 100 dp of empty space below the list, kept as a
 * single stored instance.
 */
package cn.valrorio.book.pages.book.manage.linkbookset

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsLinkbooksetKt {
    // Bottom padding item of the list
    private val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(100.dp))
    }

    /**
     * Returns the stored field rather than building a new lambda, so every call yields the same
     * instance.
     */
    internal fun getBottomSpacer(): @Composable LazyItemScope.() -> Unit = bottomSpacer
}
