/*
 * Holds one shared composable lambda that draws a 90 dp spacer as a lazy-list item.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step3

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * As an object, the lambda is built once and reused wherever it is referenced.
 */
internal object ComposableSingletonsStep3Kt {
    // 列表末尾的底部留白
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(90.dp))
    }
}
