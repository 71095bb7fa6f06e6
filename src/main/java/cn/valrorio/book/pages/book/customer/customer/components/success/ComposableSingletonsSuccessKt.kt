/*
 * Keeps two lazy-list item bodies as shared lambda values, each a Spacer: a blank gap and a
 * divider line.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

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

object ComposableSingletonsSuccessKt {
    /**
     * Only a height is set, so the item is a blank 150 dp gap.
     */
    val bottomSpacerItem: @Composable() LazyItemScope.() -> Unit = { Spacer(Modifier.height(150.dp)) }

    /**
     * Half a dp tall and full width, filled with the color_DCDCDC resource color.
     */
    val dividerItem: @Composable() LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.fillMaxWidth().height(0.5f.dp)
                .background(colorResource(R.color.color_DCDCDC)))
    }
}
