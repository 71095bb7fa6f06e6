package cn.valrorio.book.pages.book.statistics.statistics.components.sold.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * Bordered, clickable date box: a single-line label with a trailing arrow. The caller's modifier
 * comes first in the chain, so its sizing applies before the fixed 30.dp height.
 */
@Composable
private fun SoldDateBox(
    text: String,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // The clip comes before clickablePressed so the pressed background stays inside the rounded
    // corners. Padding comes last so the touch area still covers the 5.dp inset.
    Row(
        modifier = modifier
            .height(30.dp)
            .clip(RoundedCornerShape(3.dp))
            .border(
                width = 0.5.dp,
                color = colorResource(R.color.color_F0F0F0),
                shape = RoundedCornerShape(3.dp)
            )
            .clickablePressed(
                backgroundColor = Color.Transparent,
                shape = RoundedCornerShape(3.dp),
                onClick = onClick
            )
            .padding(horizontal = 5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ){
        // The label takes all width left after the arrow. It shrinks from 12 down to 9 in 0.5sp
        // steps, both passed through getFontSize, and is clipped rather than wrapped once 9 no
        // longer fits.
        Text(
            modifier = Modifier.weight(1f),
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(12f).sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(
                minFontSize = getDisplayService().getFontSize(9f).sp,
                maxFontSize = getDisplayService().getFontSize(12f).sp,
                stepSize = 0.5.sp
            )
        )

        // requiredSize holds the arrow at 10.dp even if the row gets too narrow for it.
        SoldFilterArrow(
            modifier = Modifier
                .padding(start = 5.dp)
                .requiredSize(10.dp)
        )
    }
}

@Composable
private fun SoldPriceFilterRow(
    startPrice: String,
    endPrice: String,
    currentPriceTypeText: String,
    currentPriceTypeColor: Color,
    currentPriceTypeWeight: FontWeight,
    showPriceTypeSuffix: Boolean,
    onPriceTypeClick: () -> Unit,
    onStartPricePicker: () -> Unit,
    onEndPricePicker: () -> Unit
) {
    // The price type button keeps its own width, and the range row takes the remaining width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SoldPriceTypeButton(
            currentPriceTypeText,
            currentPriceTypeColor,
            currentPriceTypeWeight,
            showPriceTypeSuffix,
            onPriceTypeClick
        )

        // Both price boxes have weight 1f, so they split the inner width equally around the
        // separator.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp, end = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SoldPriceBox(
                text = startPrice,
                modifier = Modifier.weight(1f),
                onClick = onStartPricePicker
            )

            SoldRangeSeparator()

            SoldPriceBox(
                text = endPrice,
                modifier = Modifier.weight(1f),
                onClick = onEndPricePicker
            )
        }
    }
}
