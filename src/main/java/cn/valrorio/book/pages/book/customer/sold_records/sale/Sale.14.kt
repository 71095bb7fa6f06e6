package cn.valrorio.book.pages.book.customer.sold_records.sale

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage

@Composable
private fun SaleApprovedRecord(record: SaleApprovalRecord) {
    // The seal Image is declared after the Column in this Box, so it draws on top of the text
    // rows; moving it before the Column would hide it behind them.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 15.dp, top = 8.dp, end = 15.dp, bottom = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Blank or whitespace-only remarks show "无" rather than an empty label.
            SaleInfoBox("申请人备注：${record.remarks.ifBlank { "无" }}")
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "审批人 ${record.handleTime}",
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(12f).sp,
                )
                // The weighted spacer takes all free width, pushing the avatar and name to the
                // row's end.
                Spacer(modifier = Modifier.weight(1f))
                // A blank portrait URL drops the avatar and its 8dp gap together, so the name
                // stays flush right.
                if (record.approver.portrait.isNotBlank()) {
                    // The 23dp avatar is centred in a 26dp box, leaving a 1.5dp ring of
                    // portrait_bg visible on each side.
                    Box(
                        modifier = Modifier.size(26.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The backdrop must stay before AsyncImage so it draws underneath the
                        // photo.
                        Image(
                            painter = painterResource(R.drawable.portrait_bg),
                            contentDescription = null,
                            modifier = Modifier.matchParentSize(),
                        )
                        AsyncImage(
                            model = record.approver.portrait,
                            contentDescription = null,
                            modifier = Modifier
                                .size(23.dp)
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text(
                    text = record.approver.name.ifBlank { "审批人" },
                    color = colorResource(R.color.color_606060),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            SaleInfoBox("审批人备注：${record.reply.ifBlank { "无" }}")
        }
        // Seal drawn over the top of the card
        Image(
            painter = painterResource(R.drawable.baoxiao_seal),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 18.dp)
                .size(75.dp),
        )
    }
}

@Composable
private fun SaleInfoBox(text: String) {
    // Padding follows background, so the grey rounded fill extends 8dp around the text.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(4.dp))
            .padding(horizontal = 8.dp, vertical = 8.dp),
        color = colorResource(R.color.color_8B8B8B),
        fontSize = displayService.getFontSize(13f).sp,
    )
}
