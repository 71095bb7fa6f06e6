package cn.valrorio.book.pages.book.customer.sold_records.sale

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Bottom bar of the sale screen: refuse/agree buttons for approvers, otherwise a
// confirm/save button whose color reflects whether the record can be edited.
@Composable
private fun SaleBottomBar(
    isApprover: Boolean,
    canEdit: Boolean,
    soldId: Long,
    onRefuse: () -> Unit,
    onPass: () -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The background and border come before navigationBarsPadding, so the white fill reaches
    // behind the system navigation bar. The 6/10.dp padding is added on top of that inset.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .border(
                BorderStroke(0.5.dp, colorResource(id = R.color.color_DCDCDC))
            )
            .navigationBarsPadding()
            .padding(start = 15.dp, end = 15.dp, top = 6.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // In the approver branch canEdit, soldId and onSave are ignored.
        if (isApprover) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The 21.dp corner radius is half the 42.dp height, which makes a full pill;
                // change both together. Clip comes before background and clickable so both the
                // fill and the ripple are rounded.
                Box(
                    modifier = Modifier
                        .width(100.dp)
                        .height(42.dp)
                        .clip(RoundedCornerShape(21.dp))
                        .background(color = colorResource(id = R.color.color_C4C4C4))
                        .clickable { onRefuse() },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "拒绝",
                        color = colorResource(id = R.color.color_save_text),
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
                // weight(1f) takes the width left after the fixed 100.dp refuse button and the
                // 10.dp gap.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(42.dp)
                        .clip(RoundedCornerShape(21.dp))
                        .background(color = colorResource(id = R.color.color_C40000))
                        .clickable { onPass() },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "同意",
                        color = colorResource(id = R.color.color_save_text),
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
            }
        } else {
            // The save button stays clickable even when canEdit is false; only its color changes,
            // so any edit gate has to live in onSave.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(
                        color = colorResource(
                            id = if (canEdit) R.color.color_C40000 else R.color.color_A9A9A9
                        )
                    )
                    .clickable { onSave() },
                contentAlignment = Alignment.Center
            ) {
                // A soldId of exactly 0L shows "确定"; every other id, negatives included, shows
                // "保存".
                Text(
                    text = if (soldId == 0L) "确定" else "保存",
                    color = colorResource(id = R.color.color_save_text),
                    fontSize = getDisplayService().getFontSize(18f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
    }

}
