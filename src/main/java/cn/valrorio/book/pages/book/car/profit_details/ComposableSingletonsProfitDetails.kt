/*
 * Holds one reusable lazy-list item lambda that draws a full-width spacer, 200 dp tall, filled
 * with the color_F0F0F0 resource.
 */
package cn.valrorio.book.pages.book.car.profit_details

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

object ComposableSingletonsProfitDetails {

    /**
     * Declared with a LazyItemScope receiver so it can be passed straight in as a lazy list item's
     * content.
     */
    internal val profitDetailsSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(200.dp)
                .background(colorResource(R.color.color_F0F0F0))
        )
    }
}
