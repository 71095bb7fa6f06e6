/*
 * Holds one shared composable lambda that draws a 40 dp spacer filled with the color_F0F0F0
 * resource.
 */
package cn.valrorio.book.pages.book.common.daily_filter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

internal object ComposableSingletonsDailyFilter {
    /**
     * The LazyItemScope receiver means this lambda runs as item content inside a lazy list.
     */
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier
                .height(40.dp)
                .background(colorResource(R.color.color_F0F0F0))
        )
    }
}
