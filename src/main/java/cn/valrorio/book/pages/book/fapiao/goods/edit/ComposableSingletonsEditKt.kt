/*
 * Provides a composable lambda for lazy list items that draws a spacer filling the full width and
 * 100 dp high. Because it is a val held in an object, every caller gets the same lambda instance,
 * and @JvmField exposes it to Java as a static field rather than through a getter.
 */
package cn.valrorio.book.pages.book.fapiao.goods.edit

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
object ComposableSingletonsEditKt {
    @JvmField
    val bottomSpacer: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Spacer(modifier = Modifier.fillMaxWidth().height(100.dp))
        }
}
