/*
 * Draws the image item at a list index with a shared card background, for index-based lazy-list
 * content.
 */
package cn.valrorio.shop.pages.shop.share.preview.pdf

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class IndexedItemContent(private val items: List<PreviewPdfImageItem>, private val cardBg: Color) {
    @Composable
    operator fun invoke(it: LazyItemScope, i: Int) {
        // An index outside items throws; the scope argument is not used.
        PreviewPdfImageItemView(items[i], cardBg)
    }
}
