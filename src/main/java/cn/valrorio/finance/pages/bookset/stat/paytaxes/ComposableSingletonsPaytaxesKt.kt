package cn.valrorio.finance.pages.bookset.stat.paytaxes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.valrorio.common.components.LoadMore

// Footer item shown below the paytaxes records.
internal val paytaxesLoadMoreFooter: @Composable LazyItemScope.() -> Unit = {
    LoadMore(
        false,
        loadingText = listOf("\u6b63\u5728\u62fc\u547d\u62c9\u53d6...", "-- \u6ca1\u6709\u66f4\u591a\u4e86 --")
    )
}
