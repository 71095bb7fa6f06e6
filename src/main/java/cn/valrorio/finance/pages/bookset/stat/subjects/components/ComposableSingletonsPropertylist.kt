/*
 * Holds one shared lazy-list item lambda that shows the LoadMore footer, with loading fixed to
 * false and two status texts.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.valrorio.common.components.LoadMore

/**
 * As an object, its lambda is built once and reused wherever it is added.
 */
internal object `ComposableSingletons$PropertylistKt` {
    // Load-more footer item of the list
    val loadMoreFooter: @Composable LazyItemScope.() -> Unit = {
        LoadMore(
            loading = false,
            loadingText = listOf("正在拼命拉取...", "-- 没有更多了 --")
        )
    }
}
