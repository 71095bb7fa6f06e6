/*
 * Renders one bill row for a list: a full-width clickable column whose background turns to a
 * pressed color while touched, or whenever the caller sets navigationPressed. The row's content
 * comes from one of two layouts, chosen by bigPic, and both get the same item, selection, role and
 * visibility flags. A divider closes every row. A tap hands the row's Bill to the optional
 * callback. A small vertical divider is also provided for separating inline fields.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R
import cn.valrorio.common.models.Bill

@Composable
fun StockItem(
    item: Bill = Bill(),
    index: Int = 0,
    status: String = "库存",
    bigPic: Boolean = true,
    memberRole: String = "成员",
    showChuru: Boolean = true,
    showChuruStatus: Boolean = true,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    onItemClick: ((Bill) -> Unit)? = null,
    navigationPressed: Boolean = false,
) {
    // Remembered so the same source survives recomposition. It is also passed to clickable below,
    // so the pressed state read here tracks that gesture.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Either a real touch or the external flag highlights the row; for example, navigationPressed
    // = true keeps the pressed color with no touch at all.
    val backgroundColor =
        if (isPressed || navigationPressed) colorResource(id = R.color.color_pressed) else colorResource(
            id = R.color.color_FFFFFF
        )

    // With indication set to null, the background color is the only press feedback. When
    // onItemClick is null, the row still takes taps but does nothing.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(color = backgroundColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { onItemClick?.invoke(item) }),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        // true picks StockItemBig and false picks StockItemSm; both receive identical arguments
        // and fill the width.
        if (bigPic) {
            StockItemBig(
                item = item,
                selected = selected,
                memberRole = memberRole,
                showChuru = showChuru,
                showChuruStatus = showChuruStatus,
                modifier = Modifier.fillMaxWidth(),
            )

        } else {
            StockItemSm(
                item = item,
                selected = selected,
                memberRole = memberRole,
                showChuru = showChuru,
                showChuruStatus = showChuruStatus,
                modifier = Modifier.fillMaxWidth()
            )
        }
        DividerLine(bgColor = Color.Unspecified)
    }

}

@Composable
fun BillItemSepLine() {
    // With 7dp of padding on each side and 0.5dp of thickness, it takes 14.5dp of width and is
    // 12.5dp tall.
    VerticalDivider(
        modifier = Modifier
            .padding(horizontal = 7.dp)
            .height(12.5.dp),
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}
