package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage

// Draws the approval decision area: an editable reply box while an approval is pending
// for the approver, and the read-only remarks, approver portrait and name and reply of
// the approval record.
@Composable
private fun SaleApprovalDecisionArea(
    detail: CostRefundDailyBillDetail,
    canEdit: Boolean,
    isApprover: Boolean,
    approvalRecord: CostRefundApprovalRecordItem?,
    onApprovalReplyChange: (String) -> Unit,
    onBlockedClick: () -> Unit
) {
    // The reply box appears only while the status text equals the pending literal and the viewer
    // is the approver. It can show together with the record below.
    if (detail.approval.status == "待审批" && isApprover) {
        // Inside this branch isApprover is true, so the enabled flag passed here is always true,
        // whatever canEdit holds.
        SaleEditableBox(detail.approval.reply, "审批人备注", canEdit || isApprover, 1000, onApprovalReplyChange, onBlockedClick, Modifier.padding(start = 15.dp, top = 5.dp, end = 15.dp, bottom = 5.dp))
    }
    if (approvalRecord != null) {
        // Blank remarks are shown as the fallback text rather than an empty label; the reply below
        // does the same.
        SaleReadonlyBox("申请人备注：${approvalRecord.remarks.ifBlank { "无" }}")
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(top = 5.dp, bottom = 5.dp)) {
            Text("审批人 ${approvalRecord.handleTime}", fontSize = displayService.getFontSize(12f).sp, color = colorResource(R.color.color_8B8B8B), modifier = Modifier.padding(start = 15.dp, end = 5.dp))
            // Pushes the portrait and name to the end of the row.
            Spacer(Modifier.weight(1f))
            // With a blank portrait no image is drawn, but the name is still shown.
            if (approvalRecord.approver.portrait.isNotBlank()) {
                AsyncImage(model = approvalRecord.approver.portrait, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.padding(end = 4.dp).size(23.dp).clip(CircleShape).border(0.5.dp, colorResource(R.color.color_DCDCDC), CircleShape))
            }
            Text(approvalRecord.approver.name, fontSize = displayService.getFontSize(13f).sp, color = colorResource(R.color.color_606060), modifier = Modifier.padding(end = 15.dp))
        }
        SaleReadonlyBox("审批人备注：${approvalRecord.reply.ifBlank { "无" }}")
    }
}
