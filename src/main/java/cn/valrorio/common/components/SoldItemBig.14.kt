package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R

@Composable
private fun SoldBigSepLine() {
    BillItemSepLine()
}

@Composable
private fun SoldBigSmallLabel(
    text: String,
    color: Color,
    topPadding: Dp
) {
    // clip comes before background so the grey fill takes the 2dp rounded corners; swapping them
    // would paint a square fill.
    Box(
        modifier = Modifier
            .padding(top = topPadding)
            .size(width = 86.dp, height = 15.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        // Full width plus centred alignment keeps the text centred inside the fixed 86dp box.
        SoldFastText(
            text = text,
            size = 10f,
            color = color,
            modifier = Modifier.fillMaxWidth(),
            isBold = true,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun SoldBigTriangleTag(
    bgRes: Int,
    text: String,
    boxModifier: Modifier,
    textModifier: Modifier
) {
    // 三角标签：Box + 背景图 + 文字
    Box(
        modifier = boxModifier.size(27.5.dp),
        contentAlignment = androidx.compose.ui.Alignment.TopStart
    ) {
        // Drawn first so the text in the same Box paints on top; its 27.5dp size matches the Box,
        // so the image fills the tag.
        SoldAnyImage(
            bgRes,
            null,
            Modifier.size(27.5.dp)
        )
        // The Box pins children to the top start, so any offset must come from textModifier.
        SoldFastText(
            text = text,
            size = 11f,
            color = Color.White,
            modifier = textModifier,
            isBold = true,
            enableClick = false
        )
    }
}
