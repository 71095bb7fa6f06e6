package cn.valrorio.discover.pages.discover.wholesale.publish.bills

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R
import cn.valrorio.common.R as CommonR

private fun setStockTopBarText(
    onValueChange: (String) -> Unit,
    value: String
) {
    // The keyboard is hidden before the value is passed on, so it is dismissed even if the
    // callback changes the screen.
    Uni.hideKeyboard()
    onValueChange(value)
}

private fun submitStockTopBarText(
    onValueChange: (String) -> Unit,
    value: String
) {
    Uni.hideKeyboard()
    onValueChange(value)
}

private fun removeSelectedFilter(
    onRemove: (SelectedFilterItem) -> Unit,
    item: SelectedFilterItem
) {
    onRemove(item)
}

@Composable
private fun StockTopBarButton(
    text: String,
    modifier: Modifier = Modifier,
    position: PressPosition = PressPosition.Normal,
    edgeContentInset: Dp = 0.dp,
    onClick: () -> Unit
) {
    // A left-positioned button only shows the press effect on its right side
    val pressSides = if (position == PressPosition.Left) {
        setOf(PressSide.Right)
    } else {
        // All other positions show the press effect on both sides.
        setOf(PressSide.Left, PressSide.Right)
    }
    Row(
        modifier = modifier
            .height(35.dp)
            .pressEffectClickable(
                position = position,
                pressSides = pressSides,
                contentInsetEdge = edgeContentInset,
                pressDelayMillis = 0L,
                onClick = onClick
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label is cut off without an ellipsis so the arrow always stays visible.
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Clip
        )
        // The arrow is tinted with the label colour so both match.
        Image(
            painter = painterResource(CommonR.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 2.5.dp)
                .width(10.dp)
                .height(10.dp),
            colorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
        )
    }
}

@Composable
private fun StockSelectedChip(
    item: SelectedFilterItem,
    onRemove: () -> Unit
) {
    // The 10dp start padding sits outside the background, so it leaves a gap between chips. The
    // inner 10dp padding comes before clickable, so taps on that edge strip do not remove the
    // item.
    Row(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .background(
                color = colorResource(R.color.color_FFFFFF),
                shape = RoundedCornerShape(3.dp)
            )
            .padding(horizontal = 10.dp)
            .clickable(onClick = onRemove),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = item.displayText(),
            color = colorResource(R.color.color_000000),
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Tapping anywhere on the text or this icon removes the item, since the click handler is
        // on the whole row. The icon is decorative, so it has no content description.
        Image(
            painter = painterResource(CommonR.drawable.close),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 5.dp)
                .width(9.dp)
                .height(9.dp)
        )
    }
}
