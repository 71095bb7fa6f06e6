/*
 * Holds two fixed composable item bodies for the shop list: a centered placeholder text 125 dp
 * below the top, and a tall blank spacer. Because both are plain lambda values on a singleton, any
 * lazy list can reuse the same instances as item content.
 */
package cn.valrorio.book.pages.book.common.markets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

internal object ComposableSingletonsMarketsKt { // start class ComposableSingletonsMarketsKt
    // Placeholder shown when there are no shops
    internal val noShopItem: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().padding(top = 125.dp), contentAlignment = Alignment.Center) {
            // The font size starts from a base of 14 and passes through the display service before
            // it becomes sp.
            Text(text = "\u6682\u65e0\u5e97\u94fa", color = colorResource(R.color.color_8B8B8B), fontSize = getDisplayService().getFontSize(14f).sp)
        }
    }

    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(150.dp))
    }
} // end class ComposableSingletonsMarketsKt
