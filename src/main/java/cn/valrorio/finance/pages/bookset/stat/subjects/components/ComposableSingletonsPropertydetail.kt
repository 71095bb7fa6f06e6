/*
 * Holds one composable lambda, run inside a BoxScope, that draws a bold single-line column header
 * with a small sort icon after it. The row fills the whole box, packs its items to the start and
 * centres them vertically. Font size and line height go through getDisplayService().getFontSize,
 * while the icon keeps a fixed 11dp size.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

/**
 * Because this is an object, the lambda is created once and every caller shares the same instance.
 */
internal object `ComposableSingletons$PropertydetailKt` {
    // Date/summary column header with a sort icon, used as pressable box content
    val dateSummaryHeader: @Composable BoxScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxSize(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both the 12 font size and the 14 line height go through the same getFontSize call.
            // maxLines = 1 keeps the header from wrapping in a narrow column.
            Text(
                text = "日期/摘要",
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(12f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = getDisplayService().getFontSize(14f).sp,
                maxLines = 1
            )
            // contentDescription is null, so accessibility services skip the icon. The 2.5dp start
            // padding separates it from the header text.
            Image(
                painter = painterResource(R.drawable.sort),
                contentDescription = null,
                modifier = Modifier
                    .padding(
                        start = 2.5.dp
                    )
                    .size(11.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}
