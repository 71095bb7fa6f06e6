/*
 * Composable lazy-list item that only renders PreviewEmptyRecord, adding nothing of its own.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.preview.details

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.DetailsPreviewEmptyRecordItem(){
    PreviewEmptyRecord()
}
