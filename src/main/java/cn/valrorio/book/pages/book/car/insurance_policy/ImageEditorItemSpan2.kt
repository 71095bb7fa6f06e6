package cn.valrorio.book.pages.book.car.insurance_policy

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Adapts an (index, item) span selector to the index-only form used by the grid.
private class ImageEditorItemSpan2(
    val span: (LazyGridItemSpanScope, Int, String) -> GridItemSpan,
    val items: List<String>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        // Passes both position and item to span; index must lie within items.
        return span(scope, index, items[index])
    }
}
