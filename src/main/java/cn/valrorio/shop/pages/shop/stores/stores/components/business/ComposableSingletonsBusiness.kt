/*
 * Supplies two prebuilt composable lambdas with a LazyItemScope receiver, so they are passed as
 * item content to a lazy list rather than called directly. One is a full-width header row and the
 * other is an 80 dp spacer. As vals on an object, each lambda is created once and the same
 * instance is reused.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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

object ComposableSingletonsBusiness {
    /**
     * SpaceBetween and the full width leave room for a trailing element. The single bold label
     * currently sits at the row's start.
     */
    val storeSalesRow: @Composable LazyItemScope.() -> Unit = {
        Row (modifier = Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically)
        {
            // The base size 15 goes through displayService.getFontSize, and its result is
            // converted to sp. The resource color keeps the label in line with the app's palette.
            Text(text="店内销售",modifier = Modifier.padding(start=15.dp),
                color = colorResource(id = R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold)
        }
    }

    val businessSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(80.dp))
    }
}
