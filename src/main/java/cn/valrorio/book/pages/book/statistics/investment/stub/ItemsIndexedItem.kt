/*
 * Renders one lazy-list row by looking up the item at the given index and passing it, with the
 * image-preview callback, to InvestmentStubRow.
 */
package cn.valrorio.book.pages.book.statistics.investment.stub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ItemsIndexedItem(
    private val items: List<InvestmentStubItem>,
    private val onPreviewImage: (list: List<String?>?, index: Int?) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        InvestmentStubRow(item, onPreviewImage)
    }
}
