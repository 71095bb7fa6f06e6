/*
 * Defines two reusable lazy-list item lambdas: a bold, full-width section title and an 80 dp
 * trailing spacer. Because they are top-level values, each lambda is created once and can be
 * passed to item() wherever the market list is built.
 */
package cn.valrorio.shop.pages.home.components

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

import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

/**
 * The heading text is fixed, with 15 dp side padding and uneven vertical padding (14 dp above, 10
 * dp below). The base size 15f goes through the display service's getFontSize before being turned
 * into sp, so the final size depends on that service.
 */
@Suppress("ktlint:standard:function-naming")
internal val shopMarketTitle:
    @Composable
    LazyItemScope.() -> Unit = {
        Text(
            text = "市场精选店铺",
            modifier =
            Modifier
                .fillMaxWidth()
                .padding(
                    start = 15.dp,
                    top = 14.dp,
                    end = 15.dp,
                    bottom = 10.dp
                ),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService()
                .getFontSize(15f)
                .sp,
            fontWeight = FontWeight.Bold
        )
    }

internal val shopMarketBottomSpacer:
    @Composable
    LazyItemScope.() -> Unit = { Spacer(Modifier.height(80.dp)) }
