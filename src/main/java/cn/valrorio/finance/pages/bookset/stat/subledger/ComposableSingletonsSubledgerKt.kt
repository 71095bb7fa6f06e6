/*
 * Holds one shared composable footer for lazy lists, showing LoadMore with its first argument
 * fixed to false and two texts.
 */
package cn.valrorio.finance.pages.bookset.stat.subledger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.valrorio.common.components.LoadMore

internal object `ComposableSingletons$SubledgerKt` {
    /**
     *  列表底部的加载更多提示
     */
    val loadMoreFooter: @Composable LazyItemScope.() -> Unit = {
        LoadMore(
            false,
            loadingText = listOf("正在拼命拉取...", "-- 没有更多了 --")
        )
    }
}
