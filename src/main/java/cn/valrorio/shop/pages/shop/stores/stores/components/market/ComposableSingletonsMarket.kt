/*
 * Holds the market section's fixed lazy-list pieces: a bold section title and a 50 dp spacer. Both
 * are single lambda instances on an object, and each is meant to be passed as item content within
 * a lazy list.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.market

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R

object ComposableSingletonsMarket {
    /**
     * The title's 15 dp start padding matches the business header's label.
     */
    val marketTitle: @Composable LazyItemScope.() -> Unit = {
        Text(text="市场精选店铺",modifier= Modifier.padding(start=15.dp,top=10.dp),
            color = colorResource(id = R.color.color_000000), fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold)
    }

    val marketSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(50.dp))
    }
}
