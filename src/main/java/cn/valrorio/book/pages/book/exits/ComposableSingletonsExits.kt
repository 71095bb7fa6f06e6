/*
 * Holds one shared composable lambda that adds fixed bottom space to a lazy list, so each use
 * reuses the same instance instead of a new one.
 */
package cn.valrorio.book.pages.book.exits

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint")
object ComposableSingletonsExits {

    /** 列表末尾的 80dp 留白。 */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(80.dp))
    }
}
