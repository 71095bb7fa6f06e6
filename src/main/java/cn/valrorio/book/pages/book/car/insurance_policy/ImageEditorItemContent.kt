/*
 * Renders one cell of an image grid: a 64dp thumbnail that opens a preview on tap, with a small
 * delete icon pinned to the top-right corner. The cell is picked by index into items, and both
 * callbacks receive that same index.
 */
package cn.valrorio.book.pages.book.car.insurance_policy

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb

internal class ImageEditorItemContent(
    val items: List<String>,
    val onPreview: (Int) -> Unit,
    val onDelete: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // This throws if index is outside items, so the grid must take its item count from this
        // same list.
        val url = items[index]
        Box(modifier = Modifier.size(64.dp), contentAlignment = Alignment.TopEnd) {
            ImageThumb(
                src = url.toInsurancePolicyThumbUrl(),
                modifier = Modifier.clickable {
                    onPreview(index)
                },
                imageWidth = 64.dp,
                imageHeight = 64.dp,
            )
            // The icon is drawn after the thumbnail, so it sits on top and its click reaches
            // onDelete rather than onPreview.
            Image(
                painter = painterResource(R.drawable.delete_red),
                contentDescription = null,
                modifier = Modifier
                    .size(18.dp)
                    .clickable {
                        onDelete(index)
                    },
            )
        }
    }
}
