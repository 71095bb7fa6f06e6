package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

/**
 * Runs the callback immediately and returns Unit.
 */
internal fun shopHeaderLambda254Lambda247Lambda246(function: () -> Unit): Unit {
    function()
    return Unit
}

internal fun shopHeaderLambda254Lambda251Lambda250(function: () -> Unit): Unit {
    function()
    return Unit
}

@Composable
private fun AutoSizeStoreName(
    text: String,
    color: Color,
    modifier: Modifier = Modifier
) {
    BasicText(
        text = text,
        modifier = modifier,
        style = TextStyle(
            color = color,
            fontSize = getDisplayService().getFontSize(20f).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 23.sp
        ),
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1,
        // Shrinks the name in half-sp steps until it fits on one line
        autoSize = TextAutoSize.StepBased(
            minFontSize = getDisplayService().getFontSize(8f).sp,
            maxFontSize = getDisplayService().getFontSize(20f).sp,
            stepSize = 0.5.sp
        )
    )
}
@Composable
private fun RoundImageButton(icon: Int, onClick: () -> Unit) {
    // The tap area stays a fixed 40×25dp whatever the icon size, so every button in a row is the
    // same width.
    val width = 40.dp
    val height = 25.dp
    // The shop_wx icon is drawn at 23dp and every other icon at 20dp. Both sizes fit inside the
    // 25dp-high box.
    val imageSize = if (icon == R.drawable.shop_wx) 23.dp else 20.dp
    Box(
        modifier = Modifier
            .size(width = width, height = height)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Image(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(imageSize))
    }
}

@Composable
private fun StoreTabs(market: Boolean, current: Int, onChange: (Int) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Tab indices are positional and depend on market: 0–1 in market mode and 0–2 otherwise.
        // The same current value therefore selects a different tab when market changes.
        if (market) {
            StoreTabButton("在售车辆", 0, current, market, onChange)
            StoreTabButton("市场简介", 1, current, market, onChange)
        } else {
            StoreTabButton("在售", 0, current, market, onChange)
            StoreTabButton("收车", 1, current, market, onChange)
            StoreTabButton("商家", 2, current, market, onChange)
        }
    }
}
