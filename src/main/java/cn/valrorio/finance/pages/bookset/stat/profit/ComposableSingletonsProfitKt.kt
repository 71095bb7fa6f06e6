/*
 * Supplies a reusable footer for lazy lists that shows the finished load-more state.
 */
package cn.valrorio.finance.pages.bookset.stat.profit

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.valrorio.common.components.LoadMore

/**
 * Created once in this object, so every list using the footer shares the same lambda.
 */
@Suppress("ktlint:standard:package-name")
internal object `ComposableSingletons$ProfitKt` {
    // 列表底部的加载更多提示
    internal val loadMoreFooter: @Composable LazyItemScope.() -> Unit = {
        LoadMore(false, loadingText = listOf("正在拼命拉取...", "-- 没有更多了 --"))
    }
}
