/*
 * Keeps one composable LazyItemScope lambda in a singleton object, which renders
 * PreviewEmptyRecord as a list item.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.preview.preview

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object ComposableSingletonsPreviewKt {

    internal val lambda2088885802: @Composable LazyItemScope.() -> Unit = {
        PreviewEmptyRecord()
    }
}
