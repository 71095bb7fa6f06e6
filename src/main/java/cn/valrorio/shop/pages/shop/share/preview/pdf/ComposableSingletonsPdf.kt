/*
 * Keeps one shared lazy-list item lambda that emits a fixed 50 dp spacer.
 */
package cn.valrorio.shop.pages.shop.share.preview.pdf

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * ComposableSingletonsPdf - 可组合单例：保存列表底部留白的 Lambda，避免每次重组重新创建对象。
 */
internal object ComposableSingletonsPdf {
    /**
     * The LazyItemScope receiver matches a lazy-list item's content type, so the lambda can be
     * passed in as it is.
     */
    val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(50.dp))
    }
}
