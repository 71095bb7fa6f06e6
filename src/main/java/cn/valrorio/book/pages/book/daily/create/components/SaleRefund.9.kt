package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * Modifier order matters: the first padding is an outer 15dp margin outside the grey background,
 * and the second is inner spacing inside it. Swapping them would let the background reach the
 * screen edges.
 */
@Composable
private fun SaleRefundRemarkBox(s: String) {
    Text(
        text = s,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp)
            .background(
                colorResource(R.color.color_F4F4F4),
                RoundedCornerShape(4.dp)
            )
            .padding(horizontal = 10.dp, vertical = 10.dp),
        color = colorResource(R.color.color_8B8B8B),
        fontSize = getDisplayService().getFontSize(11f).sp
    )
}

@Composable
private fun SaleRefundApprovedSection(item: CostRefundApprovalRecordItem) {
    // 已审批记录：备注 + 审批人 + 盖章
    Box(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 5.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ifBlank also catches whitespace-only remarks, which then show "无".
            SaleRefundRemarkBox(
                "申请人备注：${item.remarks.ifBlank { "无" }}"
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, top = 5.dp, end = 0.dp, bottom = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "审批人 ${item.handleTime}",
                    modifier = Modifier.padding(start = 15.dp, end = 5.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(12f).sp
                )
                // The weighted spacer takes the leftover width, pushing the avatar and name to the
                // right edge.
                Spacer(modifier = Modifier.weight(1f))
                // No avatar slot is reserved when the portrait is blank, so the name alone sits at
                // the right edge.
                if (item.approver.portrait.isNotBlank()) {
                    // Padding before size keeps the image at 23dp, with the 4dp gap outside it.
                    coil.compose.AsyncImage(
                        model = item.approver.portrait,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(end = 4.dp)
                            .size(23.dp)
                            .clip(CircleShape)
                            .border(
                                width = 0.5.dp,
                                color = colorResource(R.color.color_DCDCDC),
                                shape = CircleShape
                            ),
                        contentScale = ContentScale.Crop,
                    )
                }
                Text(
                    text = item.approver.name,
                    modifier = Modifier.padding(end = 15.dp),
                    color = colorResource(R.color.color_606060),
                    fontSize = getDisplayService().getFontSize(13f).sp
                )
            }
            SaleRefundRemarkBox(
                "审批人备注：${item.reply.ifBlank { "无" }}"
            )
        }
        // Drawn after the Column inside the same Box, so the seal is painted on top of the
        // records. TopEnd plus padding puts it 28dp down and 45dp in from the right, covering
        // 28–103dp vertically.
        Image(
            painter = painterResource(R.drawable.baoxiao_seal),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 28.dp, end = 45.dp)
                .size(75.dp),
            contentScale = ContentScale.Fit,
        )
    }
}
