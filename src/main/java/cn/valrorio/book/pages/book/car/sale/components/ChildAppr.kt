/*
 * Renders the approval block for one sale sub-item: an approval toggle header, remark editors or
 * read-only remark boxes, and a summary of a finished approval. ChildAppr is the entry point.
 * Boolean flags and approvalStatus decide which sections appear, and it draws them with the
 * private helpers below. Text typed by the applicant or approver goes into local state and is also
 * copied into item.approval, so the shared model object holds the latest text. Only the
 * applicant's edits also reach the parent, through onApplicantRemarksChange with the row index.
 */
package cn.valrorio.book.pages.book.car.sale.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.models.BillSaleSubItem
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage

/**
 * index identifies this row to the parent in both callbacks. The appr* parameters describe an
 * already agreed approval and are displayed as given, separately from item.approval.
 */
@Composable
fun ChildAppr(
    item: BillSaleSubItem = BillSaleSubItem(),
    index: Int = 0,
    showSection: Boolean = true,
    isApprer: Boolean = false,
    isAppring: Boolean = false,
    overviewAuth: Boolean = true,
    canModifyInfo: Boolean = true,
    saleApprovalId: Long = 0L,
    showApprBtn: Boolean = false,
    approvalStatus: String = "",
    isItemAgreed: Boolean = false,
    apprRemarks: String = "",
    apprReply: String = "",
    apprHandleTime: String = "",
    apprApproverName: String = "",
    apprApproverPortrait: String = "",
    showHeaderAndApplicantPart: Boolean = true,
    showPendingApproverPart: Boolean = true,
    showAgreedPart: Boolean = true,
    onItemApproval: (Int) -> Unit = {},
    onApplicantRemarksChange: (Int, String) -> Unit = { _, _ -> },
    onReadonlyClick: () -> Unit = {}
) {
    // Returning before the remember calls means no edit buffers exist while the section is hidden.
    // When it is shown again, the buffers are rebuilt from item.approval.
    if (!showSection) return

    val itemId = item.itemId
    // Both buffers are keyed on itemId, so if a different item is passed at the same position, its
    // own remarks and reply are loaded instead of the previous item's text.
    val applicantRemarks = remember(itemId) { mutableStateOf(item.approval.remarks) }
    val approverReply = remember(item.itemId) { mutableStateOf(item.approval.reply) }

    // These effects copy the model's remarks and reply into the buffers whenever they change from
    // outside, for example when the parent replaces item.approval. Because an effect runs after
    // composition, the new value shows up on the next recomposition.
    LaunchedEffect(item.itemId, item.approval.remarks) {
        applicantRemarks.value = item.approval.remarks
    }
    LaunchedEffect(item.itemId, item.approval.reply) {
        approverReply.value = item.approval.reply
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The toggle appears only when the header section and the approval button are both
        // enabled. It shows as checked exactly when the status equals the literal "待审批". A tap
        // reports this row's index and leaves the status for the parent to change.
        if (showHeaderAndApplicantPart && showApprBtn) {
            ChildApprToggleRow(
                checked = approvalStatus == "待审批",
                flowName = item.approval.flowName,
                onClick = { onItemApproval(index) }
            )
        }

        // This is the applicant's view of a pending approval. When isAppring is false the remarks
        // can be edited; otherwise they are shown read-only.
        if (showHeaderAndApplicantPart && approvalStatus == "待审批" && !isApprer) {
            if (!isAppring) {
                ChildApprEditableBox(
                    value = applicantRemarks.value,
                    placeholder = "申请人备注",
                    enabled = overviewAuth,
                    maxLength = 500,
                    showBorder = false,
                    modifier = Modifier.padding(start = 15.dp, end = 15.dp, bottom = 5.dp),
                    onDisabledClick = onReadonlyClick
                ) { next ->
                    applicantRemarks.value = next
                    // The new text is written into the shared item by replacing its approval with
                    // a copy, before the parent is told. Anything that reads the item afterwards
                    // therefore already sees the update.
                    item.approval = item.approval.copy(remarks = next)
                    onApplicantRemarksChange(index, next)
                }
            } else {
                // Blank or whitespace-only remarks are shown as the literal "无" instead of an
                // empty box.
                ChildApprReadonlyBox(text = applicantRemarks.value.ifBlank { "无" })
            }
        }

        if (showHeaderAndApplicantPart && approvalStatus == "待审批" && isApprer) {
            ChildApprReadonlyBox(text = "申请人备注：${applicantRemarks.value.ifBlank { "无" }}")
        }

        // Only the item whose itemId equals saleApprovalId gets the approver's reply editor. Every
        // other pending item shows just the applicant's remarks to the approver.
        if (showPendingApproverPart && approvalStatus == "待审批" && isApprer && saleApprovalId == item.itemId) {
            ChildApprEditableBox(
                value = approverReply.value,
                placeholder = "审批人备注",
                enabled = canModifyInfo && overviewAuth,
                maxLength = 1000,
                modifier = Modifier.padding(start = 15.dp, top = 5.dp, end = 15.dp, bottom = 5.dp),
                onDisabledClick = onReadonlyClick
            ) { next ->
                approverReply.value = next
                // The reply is stored only in the item and has no parent callback. Callers must
                // read item.approval.reply to collect it.
                item.approval = item.approval.copy(reply = next)
            }
        }

        // This summary reads apprRemarks, apprReply and the approver fields, not item.approval. It
        // can therefore show saved data even when the local buffers differ.
        if (showAgreedPart && isItemAgreed) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 5.dp, bottom = 5.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                ChildApprReadonlyBox(text = "申请人备注：${apprRemarks.ifBlank { "无" }}")
                ChildApprApproverInfoRow(
                    handleTime = apprHandleTime,
                    approverName = apprApproverName,
                    approverPortrait = apprApproverPortrait
                )
                ChildApprReadonlyBox(text = "审批人备注：${apprReply.ifBlank { "无" }}")
            }
        }
    }
}

/**
 * A full-width row 34dp tall that works as a switch. A fixed label and an optional flow name sit
 * on the left, and a toggle image is pinned to the right edge.
 */
@Composable
private fun ChildApprToggleRow(
    checked: Boolean,
    flowName: String,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // Click indication is set to null below, so this pressed state is the only press feedback: the
    // pressed colour while held, transparent otherwise.
    val pressed = interactionSource.collectIsPressedAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .background(if (pressed.value) colorResource(R.color.color_pressed) else Color.Transparent)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = R.drawable.approval_icon),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 15.dp)
                    .size(15.dp),
                contentScale = ContentScale.Fit
            )
            Text(
                text = "申请报销",
                modifier = Modifier.padding(start = 10.dp),
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(13f).sp
            )
        }
        // The weighted text or the weighted Spacer fills the remaining width either way, so the
        // toggle image stays at the right end. A long flow name is cut to one line with an
        // ellipsis.
        if (flowName.isNotBlank()) {
            Text(
                text = "(${flowName.trim()})",
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 5.dp),
                color = colorResource(R.color.color_C4C4C4),
                fontSize = displayService.getFontSize(12f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        } else {
            Spacer(modifier = Modifier.weight(1f))
        }
        // toggle2 is shown when checked is true and toggle1 when it is false.
        Image(
            painter = painterResource(id = if (checked) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 15.dp)
                .size(width = 33.dp, height = 20.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * A text field with a placeholder that enforces a length limit. When disabled, a tap on it goes to
 * onDisabledClick.
 */
@Composable
private fun ChildApprEditableBox(
    value: String,
    placeholder: String,
    enabled: Boolean,
    maxLength: Int,
    showBorder: Boolean = true,
    modifier: Modifier = Modifier,
    onDisabledClick: () -> Unit,
    onValueChange: (String) -> Unit
) {
    val shape = RoundedCornerShape(4.dp)
    BasicTextField(
        value = value,
        onValueChange = { next ->
            onValueChange(next.take(maxLength))
        },
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            .clickable(enabled = !enabled, onClick = onDisabledClick),
        enabled = enabled,
        textStyle = TextStyle(
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(13f).sp,
            lineHeight = displayService.getFontSize(15f).sp
        ),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 50.dp)
                    .background(colorResource(R.color.color_FFFFFF), shape = shape)
                    .then(if (showBorder) Modifier.border(0.dp, colorResource(R.color.color_DCDCDC), shape = shape) else Modifier)
                    .padding(10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The placeholder is drawn in the same top-start Box as the inner text field, so
                // it sits under the cursor. It is shown only while the value is blank, which
                // includes text made only of spaces.
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = displayService.getFontSize(13f).sp,
                        lineHeight = displayService.getFontSize(15f).sp
                    )
                }
                innerTextField()
            }
        }
    )
}

@Composable
private fun ChildApprReadonlyBox(text: String) {
    // Padding is applied before the background, so the white rounded card is inset 15dp from each
    // side and 3dp vertically. The text then gets a further 10dp inside the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 3.dp)
            .background(colorResource(R.color.color_FFFFFF), shape = RoundedCornerShape(4.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(13f).sp,
            lineHeight = displayService.getFontSize(15f).sp
        )
    }
}

@Composable
private fun ChildApprApproverInfoRow(
    handleTime: String,
    approverName: String,
    approverPortrait: String
) {
    // The name and portrait are trimmed, so input made only of spaces counts as missing for the
    // avatar check and is not displayed.
    val trimmedName = approverName.trim()
    val trimmedPortrait = approverPortrait.trim()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // handleTime is added after the label exactly as given, with no formatting. An empty value
        // leaves only the label and a trailing space.
        Text(
            text = "审批人 $handleTime",
            modifier = Modifier.padding(start = 15.dp, end = 5.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(12f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The avatar loads only when both a name and a portrait are present. The name text below
        // is still shown when the portrait is missing.
        if (trimmedName.isNotBlank() && trimmedPortrait.isNotBlank()) {
            AsyncImage(
                model = trimmedPortrait,
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 4.dp)
                    .size(25.dp)
                    .clip(CircleShape)
                    .border(0.5.dp, colorResource(R.color.color_DCDCDC), CircleShape),
                contentScale = ContentScale.Crop
            )
        }
        Text(
            text = trimmedName,
            color = colorResource(R.color.color_606060),
            fontSize = displayService.getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
