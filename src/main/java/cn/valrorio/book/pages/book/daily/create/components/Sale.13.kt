package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.book.R

@Composable
private fun SaleToggleRow(iconRes: Int, title: String, checked: Boolean, flowName: String = "", onClick: () -> Unit) {
    SalePanelRow("", onClick, false, content = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(iconRes), null, modifier = Modifier.padding(start = 15.dp).size(15.dp), contentScale = ContentScale.Fit)
            Text(title, Modifier.padding(start = 10.dp), color = colorResource(R.color.color_606060), fontSize = getDisplayService().getFontSize(14f).sp)
        }
    }) {
        // flowName defaults to "", so the bracketed label appears only when a caller passes
        // non-blank text.
        if (flowName.isNotBlank()) {
            Text(
                "(${flowName.trim()})",
                Modifier.weight(1f).padding(horizontal = 5.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = colorResource(R.color.color_C4C4C4),
                fontSize = getDisplayService().getFontSize(12f).sp
            )
        } else {
            // The Spacer takes the same weight as the flow label, so the toggle image stays at the
            // right edge whether or not flowName is shown.
            Spacer(Modifier.weight(1f))
        }
        Image(painterResource(if (checked) R.drawable.toggle2 else R.drawable.toggle1), null, modifier = Modifier.padding(end = 15.dp).size(38.dp, 23.dp), contentScale = ContentScale.Fit)
    }
}

@Composable
private fun SaleApprovalApplicantArea(detail: CostRefundDailyBillDetail, canEdit: Boolean, isAppring: Boolean, isApprer: Boolean, onApprovalRemarksChange: (String) -> Unit, onBlockedClick: () -> Unit) {
    // Nothing renders unless status is exactly "待审批". isApprer then picks the view: approvers get
    // a read-only prefixed line, and others get an editable box that turns read-only while
    // isAppring.
    if (detail.approval.status == "待审批" && !isApprer) {
        if (!isAppring) {
            SaleEditableBox(detail.approval.remarks, "申请人备注", canEdit, 500, onApprovalRemarksChange, onBlockedClick, Modifier.padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 5.dp))
        } else {
            // Blank remarks show as "无" rather than an empty box.
            SaleReadonlyBox(detail.approval.remarks.ifBlank { "无" })
        }
    }
    if (detail.approval.status == "待审批" && isApprer) {
        SaleReadonlyBox("申请人备注：" + detail.approval.remarks.ifBlank { "无" })
    }
}
