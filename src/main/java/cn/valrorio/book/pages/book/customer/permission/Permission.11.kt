package cn.valrorio.book.pages.book.customer.permission

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService

private val MemberColumnWidth = 72.5f.dp

/**
 * Renders one contact's cell in a permission row; fixed width and row.height keep cells aligned
 * across columns and rows.
 */
@Composable
private fun PermissionValueCell(
    contact: CustomerPermissionContact,
    row: CustomerPermissionRow,
    dividerColor: Color,
    enabled: Boolean,
    onApproverClick: () -> Unit,
    onToggleClick: (CustomerPermissionKey) -> Unit,
) {
    Row(
        modifier = Modifier
            .width(MemberColumnWidth)
            .height(row.height)
            .background(colorResource(id = R.color.color_FFFFFF))
            .permissionCellBorder(dividerColor, true),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Placeholder columns stay empty
        if (contact.isPlaceholder) return@Row

        when (row.type) {
            CustomerPermissionRowType.Role -> RoleCell(contact)
            CustomerPermissionRowType.Approver -> ApproverCell(contact, enabled, onApproverClick)
            // A Toggle row without a key renders an empty cell.
            CustomerPermissionRowType.Toggle -> row.key?.let { key ->
                ToggleCell(toggleViewValue(contact, key), enabled) { onToggleClick(key) }
            }
        }
    }
}

@Composable
private fun RoleCell(contact: CustomerPermissionContact) {
    // A blank roleName falls back to the raw role.
    val roleText = contact.roleName.ifBlank { contact.role }
    val textSize = displayService.getFontSize(12f).sp
    val lineHeight = displayService.getFontSize(14f).sp
    // Bold depends on roleName alone, so a contact shown through the role fallback is never bold.
    val roleWeight = if (contact.roleName == "管理员" || contact.roleName == "合伙人") {
        FontWeight.Bold
    } else {
        FontWeight.Normal
    }
    // With softWrap off, text never wraps at spaces, so only an explicit line break can produce
    // the second line.
    Text(
        text = roleText,
        color = roleColor(contact),
        fontSize = textSize,
        fontWeight = roleWeight,
        textAlign = TextAlign.Center,
        lineHeight = lineHeight,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
    )
}

@Composable
private fun ApproverCell(
    contact: CustomerPermissionContact,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // This checks role, not roleName; such contacts get a static "无" with no click handler,
    // whatever enabled is.
    if (contact.role == "管理员") {
        Text(
            text = "无",
            color = colorResource(id = R.color.color_333333),
            fontSize = displayService.getFontSize(11f).sp,
        )
        return
    }

    Row(
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 50dp cap keeps the name plus the 2dp-padded icon inside the 72.5dp column.
        Text(
            text = contact.approverName.ifBlank { "无" },
            modifier = Modifier.widthIn(max = 50f.dp),
            color = colorResource(id = R.color.color_333333),
            fontSize = displayService.getFontSize(11f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        Icon(
            text = "\uEAB5",
            fontSize = 12f,
            color = colorResource(id = R.color.color_8B8B8B),
            modifier = Modifier.padding(start = 2f.dp),
        )
    }
}
