/*
 * Renders the record at a list index as a PreviewDetailsRecordItem, so a lazy list can call it for
 * each item.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.preview.details

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.valrorio.shop.services.CustomerPreviewRecord

private class PreviewRecordContent(
    private val items: List<CustomerPreviewRecord>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        scope.run {
            // Throws when index is outside items.
            val record = items[index]
            PreviewDetailsRecordItem(record)
        }
    }
}
