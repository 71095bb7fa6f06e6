/*
 * Draws one grid item: the instance holds the upload list and retry callback, and invoking it with
 * an index renders that upload as a 64 dp cell.
 */
package cn.valrorio.book.pages.book.car.insurance_policy

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.valrorio.book.components.CoordinatedImageUploadCell
import cn.valrorio.book.services.CoordinatedImageUpload

private class InsurancePolicyImageItem(
    private val items: List<CoordinatedImageUpload>,
    private val onRetry: (CoordinatedImageUpload) -> Unit,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // An index outside items throws.
        CoordinatedImageUploadCell(items[index], Modifier.size(64.dp), onRetry)
    }
}
