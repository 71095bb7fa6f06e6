package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.services.displayService

@Composable
private fun SaleVoucherMoneyRow(
    value: String,
    enabled: Boolean,
    showCursor: Boolean,
    onEditClick: () -> Unit,
    onBlockedClick: () -> Unit
) {
    // A disabled row still takes taps; they go to onBlockedClick instead of onEditClick, so the
    // caller can react to a tap on a locked field.
    SalePanelRow("凭证金额", if (enabled) onEditClick else onBlockedClick, height = 40.dp) {
        // Pushes the input box and the unit label to the row's end.
        Spacer(Modifier.weight(1f))
        Row(
            modifier = Modifier
                .width(130.dp)
                .height(32.dp)
                .background(colorResource(R.color.color_FFFFFF))
                .border(
                    width = if (enabled) 1.dp else 0.5.dp,
                    color = colorResource(if (enabled) R.color.color_F0F0F0 else R.color.color_DCDCDC)
                )
                .padding(horizontal = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End
        ) {
            // A blank value shows the grey placeholder. Weight 1f gives the text the width left
            // after the cursor slot, so a long amount is cut to one line with an ellipsis.
            Text(
                text = value.ifBlank { "请输入" },
                modifier = Modifier.weight(1f),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                color = colorResource(if (value.isBlank()) R.color.color_8B8B8B else R.color.color_C40000),
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Box(
                modifier = Modifier
                    .padding(start = 1.dp)
                    .width(2.dp)
                    .height(16.dp),
                contentAlignment = Alignment.Center
            ) {
                // The cursor is hidden with alpha 0 rather than removed, so its 2dp slot stays in
                // the layout and the amount text does not shift when the cursor blinks on or off.
                GifResourceImage(
                    resId = R.drawable.cursor,
                    modifier = Modifier
                        .width(2.dp)
                        .height(16.dp)
                        .alpha(if (enabled && showCursor) 1f else 0f)
                )
            }
        }
        Text(
            modifier = Modifier.padding(start = 6.dp, end = 15.dp),
            text = "元",
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            color = colorResource(R.color.color_000000)
        )
    }
}

@Composable
private fun SaleReadonlyBox(text: String) {
    // Padding is applied before the background, so the white rounded box is drawn inside the 15dp
    // side inset, not edge to edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 3.dp)
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(4.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            text = text,
            fontSize = displayService.getFontSize(13f).sp,
            color = colorResource(R.color.color_333333),
            lineHeight = displayService.getFontSize(15f).sp
        )
    }
}
