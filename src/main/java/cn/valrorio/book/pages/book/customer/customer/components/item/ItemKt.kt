package cn.valrorio.book.pages.book.customer.customer.components.item

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
// ====================== 文本与分隔 ======================

private fun TitleText(text: String) {
    // The -2dp offset moves the drawing only; the layout slot keeps its height.
    Text(
        modifier = Modifier
            .fillMaxWidth()
            .offset(y = (-2f).dp),
        text = text,
        color = colorResource(R.color.color_272727),
        fontSize = getDisplayService().getFontSize(12f).sp,
        fontWeight = FontWeight.Bold,
        lineHeight = getDisplayService().getFontSize(13f).sp,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1
    )
}

@Composable
private fun MetaRow(parts: List<String>, modifier: Modifier = Modifier, smallSplit:Boolean = false) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Blank parts are dropped before indexing, so separators appear only between visible texts
        // and never lead or trail. An empty or all-blank list renders an empty row.
        parts.filter { it.isNotBlank() }.forEachIndexed { i, t ->
            if (i > 0) SplitLine(smallSplit)
            Text(
                text = t,
                color = colorResource(R.color.color_606060),
                fontSize = getDisplayService().getFontSize(11f).sp,
                lineHeight = getDisplayService().getFontSize(12f).sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}

@Composable
private fun SplitLine(small:Boolean) {
    val margin = if(small) {
        5f
    }else{
        7.5f
    }
    // Padding comes before width and background, so only the 0.5dp line is coloured and the
    // margins stay clear. Total width is 15.5dp by default, or 10.5dp when small.
    Spacer(
        modifier = Modifier
            .padding(horizontal = margin.dp)
            .width(0.5f.dp)
            .height(12.5f.dp)
            .background(colorResource(R.color.color_DCDCDC))
    )
}

@Composable
private fun IconMoneyText(@DrawableRes iconRes: Int, text: String, colorRes: Int, iconWidth: Float, iconHeight: Float,modifier: Modifier = Modifier,iconMarginEnd: Float = 5f, textOffsetY: Float = 0f) {
    // End arrangement pushes icon and text to the right edge when the modifier makes the row
    // wider.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Padding precedes the size, so iconMarginEnd adds a gap outside the icon's own width and
        // height.
        Image(
            modifier = Modifier
                .padding(end = iconMarginEnd.dp)
                .width(iconWidth.dp)
                .height(iconHeight.dp),
            painter = painterResource(iconRes),
            contentDescription = null,
            contentScale = ContentScale.Fit,
        )
        // The offset shifts only the drawn text, not the row's measured height.
        Text(
            modifier = Modifier
                .offset(y = textOffsetY.dp)
                .padding(end = 2.5f.dp),
            text = text,
            color = colorResource(colorRes),
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = getDisplayService().getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
    }
}
