/*
 * Holds one shared composable lambda that a lazy list can add as its trailing item.
 */
package cn.valrorio.book.pages.book.common.muti_selector

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 列表底部 100dp 留白项，作为单例复用。 */
internal object ComposableSingletonsMutiSelectorKt {
    /**
     * As a val on an object, this one lambda instance is returned on every access, so each caller
     * reuses it rather than building a new one.
     */
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(100.dp))
    }
}
