/*
 * Renders one review entry of a lazy list: the item at index, cast to a map, goes to
 * WholesaleEvaluationCard, whose image taps write the image list and start index into the caller's
 * shared preview states.
 */
package cn.valrorio.discover.pages.discover.wholesale.common

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * 评价列表中的一项：点击图片时记录要预览的图片和起始下标。
 */
class ScoreItemContent(
    private val items: List<Any?>,
    private val previewImages: MutableState<List<String>>,
    private val previewIndex: MutableIntState,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        @Suppress("UNCHECKED_CAST")
        val it = items[index] as Map<String, Any?>
        // remember keeps one callback across recompositions, so the card gets a stable lambda.
        val onPreviewImages: (List<String>, Int) -> Unit = remember {
            { images, i ->
                previewImages.value = images
                previewIndex.intValue = i
            }
        }
        WholesaleEvaluationCard(it, onPreviewImages = onPreviewImages)
    }
}
