/*
 * Holds one composable lambda as a property of an internal singleton object, so callers share a
 * single instance. The lambda draws a full-width spacer 100 dp tall, filled with a color from
 * resources.
 */
package cn.valrorio.book.pages.book.statistics.profits.profits

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

internal object ComposableSingletonsProfitsKt {
    /**
     * This is a mutable var, so any code in the module can replace it. Its type is a receiver
     * lambda on LazyItemScope, so it can only run inside a lazy list item.
     */
    var bottomSpacer: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(100.dp)
                .background(colorResource(R.color.color_F0F0F0))
        )
    }
}
