package cn.valrorio.book.pages.book.statistics.statistics.components.sold.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Quick filter row of the sold statistics page and the selector button it is built from.

@Composable
private fun SoldQuickFilterRow(
    onGetcarPersonPick: () -> Unit,
    onSalePersonPick: () -> Unit,
    onPayPersonPick: () -> Unit,
    onPayeePersonPick: () -> Unit,
    onFilterClick: () -> Unit,
) {
    // Five 66dp buttons take 330dp. SpaceBetween spreads any wider row's spare space between them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The outer buttons take 10dp on their outer side and align their content to that edge.
        // Their pressed shape rounds only the inner corners, so the highlight stays square against
        // the row's edge. The last button mirrors this.
        SoldSelectorButton(
            text = "收车人",
            contentStartPadding = 10.dp,
            contentArrangement = Arrangement.Start,
            pressedShape = RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp),
            onTap = onGetcarPersonPick,
        )
        SoldSelectorButton(text = "销售人", onTap = onSalePersonPick)
        SoldSelectorButton(text = "付款人", onTap = onPayPersonPick)
        SoldSelectorButton(text = "收款人", onTap = onPayeePersonPick)
        SoldSelectorButton(
            text = "筛选",
            contentEndPadding = 10.dp,
            contentArrangement = Arrangement.End,
            pressedShape = RoundedCornerShape(topStart = 3.dp, bottomStart = 3.dp),
            onTap = onFilterClick,
        )
    }
}

@Composable
private fun SoldSelectorButton(
    text: String,
    buttonWidth: Dp = 66.dp,
    contentStartPadding: Dp = 5.dp,
    contentEndPadding: Dp = 5.dp,
    contentArrangement: Arrangement.Horizontal = Arrangement.Center,
    pressedShape: RoundedCornerShape = RoundedCornerShape(3.dp),
    onTap: () -> Unit,
) {
    // clickablePressed comes before padding so the tap and pressed highlight cover the full
    // 66×30dp button. The padding only insets the label and arrow.
    Row(
        modifier = Modifier
            .width(buttonWidth)
            .height(30.dp)
            .clickablePressed(
                color = Color.Transparent,
                shape = pressedShape,
                onClick = onTap,
            )
            .padding(start = contentStartPadding, end = contentEndPadding),
        horizontalArrangement = contentArrangement,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Content width is 66 − 5 − 5 = 56dp, or 51dp on the outer buttons, shared with the arrow.
        // A longer or scaled-up label is cut to one line with an ellipsis.
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        SoldFilterArrow(modifier = Modifier.padding(start = 2.dp))
    }
}
