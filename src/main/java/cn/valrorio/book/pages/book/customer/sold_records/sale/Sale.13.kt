package cn.valrorio.book.pages.book.customer.sold_records.sale

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// The approval block of the Sale screen: the approval status row, the reply
// text area and the approved record.
@Composable
private fun SaleApprovalBlock(
    data: SaleData,
    hasAmount: Boolean,
    canEdit: Boolean,
    isApprer: Boolean,
    approvedRecord: SaleApprovalRecord?,
    onToggle: () -> Unit,
    onReplyChange: (String) -> Unit,
    onBlockedClick: () -> Unit,
) {
    // With no amount the whole block is skipped, including any approved record.
    if (!hasAmount) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Once the status is "已同意" the toggle row and its divider are hidden; only the approved
        // record below remains.
        if (data.approval.status != "已同意") {
            // The row's click goes to onToggle when the user can edit or the status is "待审批", so a
            // pending request can always be toggled even without edit rights; otherwise
            // onBlockedClick fires instead.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(55.dp)
                    .background(colorResource(R.color.color_FFFFFF))
                    .clickable { if (canEdit || data.approval.status == "待审批") onToggle() else onBlockedClick() },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(painter = painterResource(R.drawable.approval_icon), contentDescription = null, modifier = Modifier.padding(start = 15.dp).size(15.dp))
                Text("申请报销", modifier = Modifier.padding(start = 8.dp), color = colorResource(R.color.color_333333), fontSize = getDisplayService().getFontSize(15f).sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.weight(1f))
                // toggle2 is drawn only while the status is "待审批"; every other status shows
                // toggle1.
                Image(painter = painterResource(if (data.approval.status == "待审批") R.drawable.toggle2 else R.drawable.toggle1), contentDescription = null, modifier = Modifier.padding(end = 15.dp).width(38.dp).height(23.dp))
            }
            HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        }
        // The reply area is shown only to the approver and only while the request is pending.
        if (data.approval.status == "待审批" && isApprer) {
            SaleTextArea(data.approval.reply, "审批人备注", true, onReplyChange, Modifier.padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 10.dp))
        }
        // An approved status with a null record shows nothing here.
        if (data.approval.status == "已同意" && approvedRecord != null) {
            SaleApprovedRecord(approvedRecord)
        }
    }
}
