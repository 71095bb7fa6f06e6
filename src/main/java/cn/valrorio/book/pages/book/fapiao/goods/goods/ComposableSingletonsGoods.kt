/*
 * Holds a shared lazy-list item lambda that draws a blank full-width spacer 100 dp tall.
 */
package cn.valrorio.book.pages.book.fapiao.goods.goods

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsGoods {
    /**
     * Being an object property, this lambda is created once, so every use gets the same instance.
     */
    internal val bottomSpacer: @Composable (LazyItemScope.() -> Unit) =
        { Spacer(modifier = Modifier.fillMaxWidth().height(height = 100.dp)) }
}
