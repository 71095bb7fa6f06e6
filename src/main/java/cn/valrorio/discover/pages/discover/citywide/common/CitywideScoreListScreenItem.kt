/*
 * Renders one evaluation from the list as a CitywideEvaluationCard and routes its image taps into
 * preview state held by the caller.
 */
package cn.valrorio.discover.pages.discover.citywide.common

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.CitywideScoreListScreenItem(
    index: Int,
    items: List<Map<String, Any>>,
    scoreType: String,
    previewImages: MutableState<List<String>>,
    previewIndex: MutableIntState
) {
    val item = items[index]
    // With no keys, this lambda is created once. Each tap stores the URLs and then the start
    // position into the caller's state objects.
    val onPreview = remember {
        { urls: List<String>, pos: Int ->
            previewImages.value = urls
            previewIndex.intValue = pos
        }
    }
    CitywideEvaluationCard(item, scoreType, onPreview)
}
