/*
 * Draws the price record card for one lazy list item.
 */
package cn.valrorio.book.pages.book.car.price_records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class PriceRecordItemContent(private val items: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // A null item or one that is not PriceRecordData throws ClassCastException here.
        val data = items[index] as PriceRecordData
        PriceRecordCard(data)
    }
}
