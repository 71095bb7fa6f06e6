package cn.valrorio.finance.pages.bookset.stat.liabilities

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import cn.valrorio.common.components.LoadMore
import cn.valrorio.finance.R

// 负债表列表中复用的懒加载辅助项。
internal object ComposableSingletonsLiabilitiesKt {

    /** 分页加载中/加载完成提示项 */
    val loadMoreItem: @Composable LazyItemScope.() -> Unit = {
        LoadMore(
            loading = false,
            loadingText = listOf(
                "正在拼命拉取...",
                "-- 没有更多了 --"
            )
        )
    }

    /** 列表分隔线项 */
    val dividerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            Modifier
                .padding(start = 12.5.dp)
                .fillMaxWidth(0.9333f)
                .height(5.dp)
                .background(colorResource(R.color.color_F0F0F0))
        )
    }
}
