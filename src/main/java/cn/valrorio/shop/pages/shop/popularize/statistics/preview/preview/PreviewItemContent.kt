/*
 * Renders one visit record row of a lazy list and sends a tap to the details page route, with
 * parameters built by PreviewPageState. The items list is untyped, so the entry at each index is
 * cast to PreviewRecord when its row is drawn.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.preview.preview

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.valrorio.shop.services.PreviewRecord

/**
 * 访问记录列表项。
 *
 * @param items 预览数据集合。
 * @param onNavigate 路由跳转。
 * @param state 预览数据状态。
 */
internal class PreviewItemContent(
    private val items: List<*>,
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val state: PreviewPageState
) {

    /**
     * 预览记录列表项渲染方法。
     *
     * @param index 列表项索引。
     */
    @Composable
    fun LazyItemScope.ItemContent(index: Int) {
        // The cast throws if this index holds anything other than a PreviewRecord, and an
        // out-of-range index throws too.
        val item = items[index] as PreviewRecord
        // Keyed on onNavigate and item, the click lambda survives recomposition and is rebuilt
        // only when either changes; state is not a key, so detailsParams runs at click time.
        val onClick: () -> Unit = remember(onNavigate, item) {
            {
                onNavigate(
                    "pages/shop/popularize/statistics/preview/details/details",
                    state.detailsParams(item)
                )
            }
        }
        PreviewVisitRecordItem(item, onClick)
    }
}
