/*
 * Renders the approval block for one cost sub-item as Compose UI. The block has a toggle row, the
 * applicant's remarks (editable or read-only), the approver's reply editor, and a read-only
 * summary once the item is agreed. ChildAppr picks which of these to show from the item's approval
 * status, the role flags isApprer and isAppring, the show* section flags and several getter
 * lambdas, then hands the drawing to the private helpers below. Text being edited is held in local
 * state keyed on item.itemId and copied back into item.approval. Applicant remarks are also
 * reported upward by index.
 */
package cn.valrorio.book.pages.book.car.cost.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import cn.valrorio.common.models.BillCostSubItem
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage

/**
 * `index` is passed back through onItemApproval and onApplicantRemarksChange so the caller knows
 * which row changed. `costApprovalId` is compared with item.itemId to pick the single item that
 * gets the approver editor. The getter lambdas are called again on every recomposition.
 */
@Composable
fun ChildAppr(
    item: BillCostSubItem = BillCostSubItem(),
    index: Int = 0,
    showSection: Boolean = true,
    isApprer: Boolean = false,
    isAppring: Boolean = false,
    overviewAuth: Boolean = true,
    canModifyInfo: Boolean = true,
    costApprovalId: Long = 0L,
    showApprBtn: () -> Boolean = { false },
    isItemAgreed: () -> Boolean = { false },
    getApprRemarks: () -> String = { "" },
    getApprReply: () -> String = { "" },
    getApprHandleTime: () -> String = { "" },
    getApprApproverName: () -> String = { "" },
    getApprApproverPortrait: () -> String = { "" },
    showHeaderAndApplicantPart: Boolean = true,
    showPendingApproverPart: Boolean = true,
    showAgreedPart: Boolean = true,
    onItemApproval: (Int) -> Unit = {},
    onApplicantRemarksChange: (Int, String) -> Unit = { _, _ -> },
    onReadonlyClick: () -> Unit = {}
) {
    // Returning early skips all state setup below, so a hidden section holds no remembered text.
    if (!showSection) {
        return
    }

    // Keying on itemId resets the local text when this slot is reused for a different item.
    // Otherwise it would keep the previous item's typing.
    val itemRemarks = remember(item.itemId) { mutableStateOf(item.approval.remarks) }
    val itemReply = remember(item.itemId) { mutableStateOf(item.approval.reply) }

    // These effects re-sync local text when the remarks or reply inside item change from outside.
    // Typing also writes the same value into item.approval, so a rerun caused by typing assigns an
    // unchanged string.
    LaunchedEffect(item.itemId, item.approval.remarks) {
        itemRemarks.value = item.approval.remarks
    }
    LaunchedEffect(item.itemId, item.approval.reply) {
        itemReply.value = item.approval.reply
    }

    // The status is read once per composition. The branches below all compare it against the same
    // literal.
    val approvalStatus = item.approval.status
    Column(modifier = Modifier.fillMaxWidth()) {
        // The toggle row needs both the header flag and showApprBtn(). It shows as checked when
        // the status equals that literal.
        if (showHeaderAndApplicantPart && showApprBtn()) {
            ChildApprToggleRow(
                checked = approvalStatus == "\u5f85\u5ba1\u6279",
                flowName = item.approval.flowName,
                onClick = { onItemApproval(index) }
            )
        }

        // This is the applicant view of the remarks. While isAppring is true it becomes read-only;
        // otherwise it is an editor capped at 500 characters. Edits update local state,
        // item.approval and the parent callback, in that order.
        if (showHeaderAndApplicantPart && approvalStatus == "\u5f85\u5ba1\u6279" && !isApprer) {
            if (!isAppring) {
                ChildApprEditableBox(
                    value = itemRemarks.value,
                    placeholder = "\u7533\u8bf7\u4eba\u5907\u6ce8",
                    enabled = overviewAuth,
                    maxLength = 500,
                    showBorder = false,
                    modifier = Modifier.padding(start = 15.dp, end = 15.dp, bottom = 5.dp),
                    onDisabledClick = onReadonlyClick,
                    onValueChange = { value ->
                        itemRemarks.value = value
                        item.approval = item.approval.copy(remarks = value)
                        onApplicantRemarksChange(index, value)
                    }
                )
            } else {
                // A blank remark, including whitespace only, falls back to a fixed literal instead
                // of showing an empty box.
                ChildApprReadonlyBox(text = itemRemarks.value.ifBlank { "\u65e0" })
            }
        }

        // An approver sees the applicant's remarks read-only, with a prefix literal in front.
        if (showHeaderAndApplicantPart && approvalStatus == "\u5f85\u5ba1\u6279" && isApprer) {
            ChildApprReadonlyBox(
                text = "\u7533\u8bf7\u4eba\u5907\u6ce8\uff1a${itemRemarks.value.ifBlank { "\u65e0" }}"
            )
        }

        // Only the item whose itemId equals costApprovalId gets the reply editor, so at most one
        // item per approval is editable here. Editing needs both canModifyInfo and overviewAuth;
        // otherwise taps go to onReadonlyClick. Reply edits update item.approval only and trigger
        // no callback.
        if (showPendingApproverPart && approvalStatus == "\u5f85\u5ba1\u6279" && isApprer && costApprovalId == item.itemId) {
            ChildApprEditableBox(
                value = itemReply.value,
                placeholder = "\u5ba1\u6279\u4eba\u5907\u6ce8",
                enabled = canModifyInfo && overviewAuth,
                maxLength = 1000,
                modifier = Modifier.padding(start = 15.dp, top = 5.dp, end = 15.dp, bottom = 5.dp),
                onDisabledClick = onReadonlyClick,
                onValueChange = { value ->
                    itemReply.value = value
                    item.approval = item.approval.copy(reply = value)
                }
            )
        }

        // The agreed summary does not check the status literal. It depends only on isItemAgreed()
        // and the section flag.
        if (showAgreedPart && isItemAgreed()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 5.dp, bottom = 5.dp)
            ) {
                // The summary text comes from the getter lambdas, not from itemRemarks or
                // itemReply. It can therefore differ from what was typed above.
                val applicantRemarks = getApprRemarks()
                ChildApprReadonlyBox(
                    text = "\u7533\u8bf7\u4eba\u5907\u6ce8\uff1a${applicantRemarks.ifBlank { "\u65e0" }}"
                )

                ChildApprApproverInfoRow(
                    handleTime = getApprHandleTime(),
                    approverName = getApprApproverName(),
                    approverPortrait = getApprApproverPortrait()
                )

                val approverRemarks = getApprReply()
                ChildApprReadonlyBox(
                    text = "\u5ba1\u6279\u4eba\u5907\u6ce8\uff1a${approverRemarks.ifBlank { "\u65e0" }}"
                )
            }
        }
    }
}

/**
 * Draws a full-width clickable row 34dp tall: an icon and label on the left, an optional flow name
 * in the middle, and a toggle image on the right.
 */
@Composable
private fun ChildApprToggleRow(
    checked: Boolean,
    flowName: String,
    onClick: () -> Unit
) {
    // The same interaction source feeds both clickable and the pressed-state collector. This lets
    // the row tint itself while held down. Because indication is null, this tint is the only press
    // feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val background = if (pressed) colorResource(R.color.color_pressed) else Color.Transparent

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .background(background)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.approval_icon),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 15.dp)
                    .size(15.dp),
                contentScale = ContentScale.Fit
            )
            Text(
                text = "\u7533\u8bf7\u62a5\u9500",
                modifier = Modifier.padding(start = 10.dp),
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(13f).sp
            )
        }

        // The flow name is trimmed and wrapped in parentheses, so "  Travel " becomes "(Travel)".
        // Its weight makes it fill the leftover width, and long names end in an ellipsis on one
        // line.
        if (flowName.isNotBlank()) {
            Text(
                text = "(" + flowName.trim() + ")",
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 5.dp),
                color = colorResource(R.color.color_C4C4C4),
                fontSize = displayService.getFontSize(12f).sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        } else {
            // When there is no flow name, the spacer takes the weighted width so the toggle still
            // sits at the right edge.
            Spacer(modifier = Modifier.weight(1f))
        }

        // `checked` only chooses between the two drawables. The row itself holds no toggle state.
        Image(
            painter = painterResource(
                id = if (checked) R.drawable.toggle2 else R.drawable.toggle1
            ),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 15.dp)
                .size(width = 38.dp, height = 23.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Wraps BasicTextField in a white rounded box with a minimum height of 50dp. The field is
 * controlled: it shows only what the caller passes back as `value`.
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
    val boxShape = RoundedCornerShape(4.dp)
    // Input is cut to maxLength before the caller sees it. For example, pasting 600 characters
    // into a 500-character field passes on only the first 500.
    BasicTextField(
        value = value,
        onValueChange = {
            onValueChange(it.take(maxLength))
        },
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            // Taps are only reported while the field itself is disabled
            .clickable(enabled = !enabled) { onDisabledClick() },
        enabled = enabled,
        textStyle = TextStyle(
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(13f).sp,
            lineHeight = displayService.getFontSize(15f).sp
        ),
        decorationBox = { innerTextField: @Composable () -> Unit ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 50.dp)
                    .background(color = colorResource(R.color.color_FFFFFF), shape = boxShape)
                    .then(
                        if (showBorder) {
                            // In Compose a 0.dp border is drawn as a one-pixel hairline, so the
                            // outline stays visible.
                            Modifier.border(
                                width = 0.dp,
                                color = colorResource(R.color.color_DCDCDC),
                                shape = boxShape
                            )
                        } else {
                            Modifier
                        }
                    )
                    .padding(10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The Box stacks its children, so the placeholder sits under the inner text field.
                // It only appears while `value` is blank, including whitespace only.
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = displayService.getFontSize(13f).sp,
                        lineHeight = displayService.getFontSize(15f).sp
                    )
                }
                // innerTextField must be called inside the decoration box, or the editable text is
                // not drawn at all.
                innerTextField()
            }
        }
    )
}

/**
 * Shows a fixed string in the same white rounded style as the editor, but with no input handling.
 */
@Composable
private fun ChildApprReadonlyBox(
    text: String,
    modifier: Modifier = Modifier
) {
    // Padding comes before background, so the white box is inset 15dp on each side instead of
    // spanning the full width.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 15.dp, end = 15.dp, top = 3.dp, bottom = 3.dp)
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(4.dp))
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

/**
 * Lays out the handling time, an optional round avatar and the approver name on a single line.
 */
@Composable
private fun ChildApprApproverInfoRow(
    handleTime: String,
    approverName: String,
    approverPortrait: String
) {
    // Both values are trimmed first, so whitespace-only input counts as blank in the check below.
    val approverNameText = approverName.trim()
    val approverPortraitText = approverPortrait.trim()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp, bottom = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "\u5ba1\u6279\u4eba " + handleTime,
            modifier = Modifier.padding(start = 15.dp, end = 5.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(12f).sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )

        // The avatar loads only when both a name and a portrait string exist. Coil's AsyncImage
        // treats the trimmed string as the image model, and the image is clipped to a circle
        // before the border is drawn on it.
        if (approverNameText.isNotBlank() && approverPortraitText.isNotBlank()) {
            AsyncImage(
                model = approverPortraitText,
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
                contentScale = ContentScale.Crop
            )
        }

        // The name text is always added, even when blank. In that case it simply takes no visible
        // width.
        Text(
            text = approverNameText,
            color = colorResource(R.color.color_606060),
            fontSize = displayService.getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
    }
}
